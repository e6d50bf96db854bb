/*
 * Captures key input by replacing the activity window's callback with a
 * PKeyboardKeyLogWindowCallback that wraps the original callback, and forwards text to native code
 * through sendData. open installs the wrapper and has the window take key events on the UI thread;
 * when called from another thread, it waits until the UI thread has done so. close stops the
 * wrapper and puts the saved callback back. isOpened requires the saved callback, the wrapper and
 * isOpenedResult together.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

public class PKeyboard
{

    PKeyboard(Activity i_Activity, long i_callObj)
    {
	PLogger.write("PKeyboard <init> start");

	m_Activity = i_Activity;
	m_CallObject = i_callObj;
	m_savedCallback = null;

	PLogger.write("PKeyboard <init> end");
    }

    boolean isValid()
    {
	// A call object of 0 marks the keyboard as unusable.
	return (m_Activity != null && m_CallObject != 0);
    }

    boolean isOpened()
    {
	return m_savedCallback != null && m_keyLoger != null && isOpenedResult;
    }

    boolean open(String i_openParams)
    {
	PLogger.write("PKeyboard::open: start");
	if (!isValid())
	{
	    PLogger.write("PKeyboard::open: PKeyboard !isValid()");
	    return false;
	}

	// A second open while open fails rather than wrapping the wrapper.
	if (isOpened())
	{
	    PLogger.write("PKeyboard::open: PKeyboard isOpened()");
	    return false;
	}

	m_window = m_Activity.getWindow();

	if (m_window == null)
	{
	    PLogger.write("PKeyboard::open: PKeyboard no active ui");
	    return false;
	}

	PLibLoader.loadDelayed();
	
	synchronized (syncObject)
	{
	    try
	    {
		m_savedCallback = m_window.getCallback();
		m_keyLoger = new PKeyboardKeyLogWindowCallback(m_window, m_Activity, this, m_savedCallback);

		if (!m_keyLoger.setParams(i_openParams))
		{
		    PLogger.write("PKeyboard::open: failed to setup parameters");
		    return false;
		}

		m_window.setCallback(m_keyLoger);

		// takeKeyEvents runs directly only on the main thread; any other caller posts it there.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
		    m_window.takeKeyEvents(true);
		    isOpenedResult = true;
		}
		else
		{
		    m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
			    synchronized (syncObject)
			    {
				try
				{
				    m_window.takeKeyEvents(true);
				    isOpenedResult = true;
				}
				catch (Exception e)
				{
				    PLogger.write("PKeyboard::open: " + e.getMessage());
				}
				syncObject.notify();
			    }
			}
		    });

		    // wait releases syncObject, which the posted runnable needs. Because this thread holds
		    // the monitor until it waits, the notify cannot come before the wait.
		    syncObject.wait();
		}
	    }
	    catch (InterruptedException e)
	    {
		PLogger.write("PKeyboard::open:  thread interapted");
	    }
	    catch (Exception e)
	    {
		PLogger.write("PKeyboard::open: " + e.getMessage());
	    }
	}
	
	if (isOpenedResult)
	{
	    PLogger.write("PKeyboard::open: PKeyboard opened");
	}
	else
	{
	    PLogger.write("PKeyboard::open: NOT opened ");
	    // Undoes a partly finished open so the window gets its original callback back.
	    close();
	}

	
	PLogger.write("PKeyboard::open: PKeyboard end");
	return isOpenedResult;
    }
    
    void close()
    {
	PLogger.write("PKeyboard::close: close begin");

	// A failed open may have installed the wrapper already, so only a missing one counts as closed.
	if (m_keyLoger == null)
	{
	    PLogger.write("PKeyboard::close: PKeyboard already closed");
	    return;
	}

	m_keyLoger.stop();
	// The saved callback is restored on the activity's current window, not on m_window.
	m_Activity.getWindow().setCallback(m_savedCallback);

	m_savedCallback = null;
	m_keyLoger = null;
	m_window = null;
	
	isOpenedResult = false;
	
	PLogger.write("PKeyboard::close: PKeyboard close closed");
	
	PLogger.write("PKeyboard::close: PKeyboard close end");

    }

    void sendData(String i_Data)
    {
	PLogger.write("PKeyboard::sendData:  start");
	try
	{
	    PLogger.write("PKeyboard::sendData: [" + m_CallObject + "] " + i_Data);
	    PKeyboardDataSend(m_CallObject, i_Data);
	    PLogger.write("PKeyboard::sendData: PKeyboard data sent");
	}
	catch (Exception e)
	{
	    PLogger.write("PKeyboard::sendData: " + e.getMessage());
	}
	PLogger.write("PKeyboard::sendData: PKeyboard end");
    }

    Activity m_Activity = null;
    long m_CallObject = 0;
    Window m_window = null;

    Window.Callback m_savedCallback = null;
    PKeyboardKeyLogWindowCallback m_keyLoger = null;

    /**
     * Becomes true only after takeKeyEvents succeeds, and close resets it.
     */
    boolean isOpenedResult = false;

    private static native void PKeyboardDataSend(long i_compCallObject, String i_Data);

    private final Object syncObject = new Object();
}
