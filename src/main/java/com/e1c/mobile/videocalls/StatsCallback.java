/*
 * Serves two separate roles, chosen by the owner passed in. As a SQLite helper factory it checks
 * the configuration and builds a FrameworkSQLiteOpenHelper for a Context owner. As a stats
 * callback for a CallSession owner it reads inbound video RTP stats, tracks a freeze score and
 * reports changes in received resolution. It also grades quality against the requested size and
 * frame rate, dispatching a quality event only when the grade or the frozen flag changes.
 */
package com.e1c.mobile.videocalls;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import com.e1c.mobile.DatabaseCallback;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

// Owner is a CallSession when collecting stats, or a Context when used as the database helper factory.
public final class StatsCallback implements RTCStatsCollectorCallback, SupportSQLiteOpenHelper.Factory {

    public final Object owner;

    public StatsCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // Owner must be a Context here, and a CallSession owner would fail this cast; the callback
        // is checked before the name, and a null or empty name is rejected.
        Context context = (Context) owner;
        String name = configuration.name;
        DatabaseCallback callback = (DatabaseCallback) configuration.callback;
        checks.ParameterChecks.checkNotNull(callback, "callback");
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        } else {
            // Both flags are passed as true; the error above ties the non-empty name rule to the
            // no-backup directory option.
            return new FrameworkSQLiteOpenHelper(context, name, callback, true, true);
        }
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        CallSession session = (CallSession) owner;
        // Each qualifying inbound video entry updates the same session fields in turn, so when
        // several qualify the later one in map order decides the final values.
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            RTCStats stats = entry.getValue();
            if (stats.getType().equals("inbound-rtp")) {
                Map<String, Object> statsMembers = stats.getMembers();
                String mediaKind = (String) statsMembers.get("kind");
                if (mediaKind != null && mediaKind.equals("video")) {
                    String trackId = (String) statsMembers.get("trackIdentifier");
                    if (trackId != null && !trackId.isEmpty()) {
                        // A missing width, height or frame rate counts as 0, and the frame rate is
                        // truncated, so 0.9 fps counts as 0.
                        Long frameWidth = (Long) statsMembers.get("frameWidth");
                        Long frameHeight = (Long) statsMembers.get("frameHeight");
                        Double framesPerSecond = (Double) statsMembers.get("framesPerSecond");
                        VideoSize actualResolution = new VideoSize();
                        actualResolution.width = frameWidth != null ? frameWidth.intValue() : 0;
                        actualResolution.height = frameHeight != null ? frameHeight.intValue() : 0;

                        actualResolution.frameRate = framesPerSecond != null ? framesPerSecond.intValue() : 0;

                        // Each 0 fps report adds 0.5 while the score is below 4.0, so starting
                        // from 0 it reaches 4.0, frozen, after eight such reports in a row; any
                        // nonzero frame rate resets it at once.
                        if (actualResolution.frameRate == 0) {
                            if (session.freezeScore < 4.0) {
                                session.freezeScore = session.freezeScore + 0.5;
                            }
                        } else {
                            session.freezeScore = 0.0;
                        }
                        // In video mode 1 the reported size is forced to 0 by 0.
                        if (session.videoMode == 1) {
                            actualResolution.width = 0;
                            actualResolution.height = 0;
                        }
                        // Outside mode 1 a zero frame rate counts as stalled and blocks size
                        // updates, so a frozen stream keeps its last reported size; otherwise a
                        // size is reported when it differs from receivedSize by VideoSize.equals.
                        boolean stalled = session.videoMode != 1 && actualResolution.frameRate <= 0;
                        if (!(actualResolution.equals(session.receivedSize) || stalled)) {
                            session.receivedSize = actualResolution;
                            ((CallEventDispatcher) session.eventSink).updateRemoteStream(session.id, session.remoteStream, actualResolution.width, actualResolution.height);
                        }
                        QualityState qualityState = new QualityState();
                        VideoSize requestedResolution = session.requestedSize;
                        // The level starts as the current one, so without a complete requested
                        // size and rate only the frozen flag can change.
                        qualityState.level = session.quality.level;
                        qualityState.frozen = session.freezeScore >= 4.0;
                        if (requestedResolution.width != 0 && requestedResolution.height != 0 && session.requestedSize.frameRate != 0) {
                            // Score is the frame rate ratio times the smaller size ratio as a
                            // percent: requesting 1280x720 at 30 and receiving 640x360 at 30 gives
                            // 50, level 2; at 15 fps it gives 25, level 3; 60 or more gives level
                            // 1.
                            double sizePercent = 100.0 * Math.min((double) actualResolution.width / requestedResolution.width, (double) actualResolution.height / requestedResolution.height);
                            double score = (((double) actualResolution.frameRate / session.requestedSize.frameRate) * sizePercent);
                            qualityState.level = 1;
                            if (score < 60.0) {
                                qualityState.level = 2;
                            }
                            if (score < 30.0) {
                                qualityState.level = 3;
                            }
                        }
                        // Event 33 goes out only when the level or the frozen flag changes, and
                        // the stored quality is replaced at the same moment.
                        if (session.quality.level != qualityState.level || session.quality.frozen != qualityState.frozen) {
                            session.quality = qualityState;
                            CallEvent event = new CallEvent();
                            event.type = 33;
                            event.callId = session.id;
                            event.quality = qualityState;
                            ((CallEventDispatcher) session.eventSink).dispatchEvent(event);
                        }
                    }
                }
            }

        }

    }
}
