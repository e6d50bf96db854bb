/*
 * Takes the place of a window's callback so that, while capturing, key presses become text for the
 * keyboard device instead of reaching the views. Each key-down that has a character is appended to
 * a buffer. The end key sends the buffer through sendData and empties it, so "1", "2", Enter sends
 * "12". setParams picks the end key before use. After stop, key events go through to the saved
 * callback just as touch, menu and window calls already do.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

/**
 * Stands in front of the window's own callback while the keyboard device is open: key presses are
 * collected as text and sent to the keyboard device when the end key ("suffix", a key code; Enter
 * when not given) is pressed. Every other call goes to the saved callback.
 */
public class PKeyboardKeyLogWindowCallback implements Window.Callback
{
    private final PKeyboard m_keyboard;
    /**
     * The callback the window had before; it receives every call this class does not handle
     * itself.
     */
    private final Window.Callback m_savedCallback;

    /**
     * Text typed since the last end key; only dispatchKeyEvent reads or changes it.
     */
    private final StringBuilder m_text = new StringBuilder();
    /**
     * Key code that ends one piece of input; it stays Enter unless setParams reads a valid number.
     */
    private int m_suffixKeyCode = KeyEvent.KEYCODE_ENTER;
    /**
     * Volatile so that a stop made on another thread is seen by the thread dispatching key events.
     */
    private volatile boolean m_capturing = true;

    /**
     * The window and activity are not kept; only the keyboard and the saved callback are used.
     */
    PKeyboardKeyLogWindowCallback(Window i_window, Activity i_activity, PKeyboard i_keyboard,
            Window.Callback i_savedCallback)
    {
        m_keyboard = i_keyboard;
        m_savedCallback = i_savedCallback;
    }

    /**
     * Returns true when "suffix" is absent or a whole number; for example "suffix= 66" gives key
     * code 66 after trimming. A value that is not a number returns false and keeps the previous
     * key code.
     */
    boolean setParams(String i_openParams)
    {
        String suffix = PParameters.fromStringList(i_openParams).getValue("suffix").toStringVal();
        if (suffix.length() == 0)
        {
            return true;
        }
        try
        {
            m_suffixKeyCode = Integer.parseInt(suffix.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            PLogger.write("PKeyboardKeyLogWindowCallback::setParams: bad suffix " + suffix);
            return false;
        }
    }

    void stop()
    {
        m_capturing = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // After stop, every key event goes to the saved callback, so the window behaves as if this
        // class were not there.
        if (!m_capturing)
        {
            return m_savedCallback.dispatchKeyEvent(event);
        }
        // Only key-down is used, so each press adds one character and the matching key-up is
        // ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // The end key itself is never added to the text; the buffer is sent first and then
            // cleared.
            if (event.getKeyCode() == m_suffixKeyCode)
            {
                m_keyboard.sendData(m_text.toString());
                m_text.setLength(0);
            }
            else if (event.getUnicodeChar() != 0)
            {
                // getUnicodeChar applies the event's meta state, so a shifted key gives its
                // shifted character. Keys with no character, such as Shift itself, give 0 and were
                // skipped above.
                m_text.append((char) event.getUnicodeChar());
            }
        }
        // While capturing, every key event is consumed, including key-up and the end key, so
        // focused views never receive them.
        return true;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        // While capturing, shortcuts are swallowed as well, so a key combination cannot trigger a
        // menu action; otherwise the saved callback decides.
        return m_capturing || m_savedCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Touch, trackball and generic motion are never captured and go straight to the saved
        // callback.
        return m_savedCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return m_savedCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return m_savedCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        return m_savedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        return m_savedCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        return m_savedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        return m_savedCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        return m_savedCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return m_savedCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs)
    {
        m_savedCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged()
    {
        m_savedCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        m_savedCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow()
    {
        m_savedCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow()
    {
        m_savedCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        m_savedCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested()
    {
        return m_savedCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent)
    {
        return m_savedCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
    {
        return m_savedCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type)
    {
        return m_savedCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        m_savedCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        m_savedCallback.onActionModeFinished(mode);
    }
}
