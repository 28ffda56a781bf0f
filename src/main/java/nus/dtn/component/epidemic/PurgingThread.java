package nus.dtn.component.epidemic;

import android.util.Log;

/**
 * Purging thread for updating timestamps in buffers
 */
public class PurgingThread extends Thread {
	
	/**
	 * Constructor
	 * 
	 * @param timeout
	 * @param sendBuffer
	 * @param receiveBuffer
	 */
	public PurgingThread(int timeout, SendBuffer sendBuffer, ReceiveBuffer receiveBuffer) {
		this.timeout = timeout;
		this.sendBuffer = sendBuffer;
		this.receiveBuffer = receiveBuffer;
	}

	/**
	 * Ages both buffers once per timeout period, so entries expire even without traffic. Each
	 * buffer is locked separately. The loop ends only on an exception, such as the interrupt from
	 * stop().
	 */
	@Override
	public void run() {
		try {
			while (true) {
				synchronized (sendBuffer) {
					sendBuffer.updateTimestamps();
				}
				synchronized (receiveBuffer) {
					receiveBuffer.updateTimestamps();
				}
				Thread.sleep(timeout); // thread sleeps for message timeout period
			}
		} catch (Exception e) {
			Log.e("EpidemicRouting", "PurgingThread: Exception stopping thread", e);
		}
	}
	
	/**
	 * Timeout interval
	 */
	private int timeout;
	
	/**
	 * Buffers
	 */
	private SendBuffer sendBuffer;
	private ReceiveBuffer receiveBuffer;
}
