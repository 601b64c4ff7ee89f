/*
 * Manages one serial-over-Bluetooth link to a device, with all connection state held in static
 * fields behind a lazily made singleton. connect() resolves the device from the stored address and
 * starts ConnectThread. ConnectThread opens an RFCOMM socket, and on success startConnectedThread
 * takes its streams, sends the stored password after a second, and starts ConnectedThread to read
 * replies. An authentication reply moves the state to CONNECTED and starts HeartBeatBTThread.
 * Outgoing commands go through sendMessage, which drops them while the state is STATE_NONE, and
 * events reach any registered DeviceCallback.
 */
package br.com.belvenix.velotrack.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.com.belvenix.velotrack.app.Models.InstallerOrderItem;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BluetoothUtil {

    /**
     * This is the well-known Serial Port Profile UUID. MY_UUID_INSECURE holds the same value and
     * is the one ConnectThread uses.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothSocket mmSocket = null;
	private static OutputStream mmOutStream;
	private static InputStream mmInStream;
	private static String mEndereco;
	private static String mSenha;
	/**
	 * This becomes true only when the device replies "BT+AUTENTICADO:". Every failure or
	 * disconnect path sets it back to false.
	 */
	private static boolean conectado = false;
	private static String mVersaoDispositivo;
	private static String mImeiDevice = "";
	private static InstallerOrderItem mInstallerOrderItem;
	public long getCountHB() {
		return mCountHB;
	}

	public void setCountHB(long countHB) {
		mCountHB = countHB;
	}

	/**
	 * Seconds counted by HeartBeatBTThread. Unlike most of the state here, this is an instance
	 * field, so it belongs to the singleton.
	 */
	private long mCountHB = 0;
	private DeviceCallback deviceCallback;
	public static boolean getConectado() {
		return conectado;
	}
	public static String getVersaoDispositivo() {
		return mVersaoDispositivo;
	}

	public static void setVersaoDispositivo(String versaoDispositivo) {
		mVersaoDispositivo = versaoDispositivo;
	}

	public static String getImeiDevice() {
		return mImeiDevice;
	}
	public static void setImeiDevice(String imeiDevice) {
		mImeiDevice = imeiDevice;
	}
	 
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
	/**
	 * Connection state. It goes from STATE_NONE to STATE_CONNECTING when ConnectThread starts, and
	 * from there to STATE_CONNECTED on the authentication reply. Any error drops it back to
	 * STATE_NONE.
	 */
	private static int mEstado = STATE_NONE;
	private static BluetoothDevice mBluetoothDevice;
	private static ConnectThread mThreadConnect;
	private static ConnectedThread mThreadConnected;
	private static HeartBeatBTThread mThreadHeartBeatBT;
    BluetoothDevice mDevice;
    private static String mHostName;
	private static String dispositivoConectado = "";
	
	private static final String NAME_SECURE = "BluetoothChatSecure";
	private static final String NAME_INSECURE = "BluetoothChatInsecure";

	private static final UUID MY_UUID_INSECURE =
			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private static BluetoothUtil instance = null;

	/**
	 * This matches getInstance but also resets conectado. Both act only while no instance exists,
	 * so calling either later leaves the current state alone.
	 */
	public static void initInstance()
	{
		if (instance == null)
		{
			instance = new BluetoothUtil();
			mEstado = STATE_NONE;
			conectado = false;
		}
	}

	/**
	 * The hex digest is left-padded to 32 characters because BigInteger drops leading zeros. A
	 * digest whose first byte is 0x0a prints as 31 digits and gets one '0' added.
	 */
	public static String getMD5(String input) {
		String md5 = null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		digest.update(input.getBytes(), 0, input.length());
		
		md5 = new BigInteger(1, digest.digest()).toString(16);
		while(md5.length() < 32) {
		    md5 = "0" + md5;
		}
		return md5;
	}

	/**
	 * Does nothing when no reader thread is running. Otherwise cancel closes the link and clears
	 * the thread references.
	 */
	public void desconectaBluetooth()
	{
		if (mThreadConnected != null) {
			mThreadConnected.cancel();
		}		
	}	
	
	public BluetoothUtil()
	{

	}
	
	public static BluetoothUtil getInstance() {
		if (instance == null)
		{
			instance = new BluetoothUtil();
			mEstado = STATE_NONE;
		}
		return instance;
	}

	public String getEndereco() {
		return mEndereco;
	}

	public void setEndereco(String endereco) {
		mEndereco = endereco;
	}

	public  String getSenha() {
		return mSenha;
	}
	public  void setSenha(String senha) {
		mSenha = senha;
	}
	public static BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}
    /**
     * This reports the adapter's power state, not the connection state in mEstado.
     */
    public synchronized int getState() 
    {
    	return mBluetoothAdapter.getState();
    }


	/**
	 * Each resource is nulled after closing, so repeated calls do nothing. Nulling the input
	 * stream also makes ConnectedThread leave its loop at its null check. A failed socket close is
	 * reported as error code 121.
	 */
	public void disconectaSPP()
	{
		if (mmInStream != null)
		{
			try {mmInStream.close();} catch (Exception e) {}
			mmInStream = null;
		}
		if (mmOutStream != null)
		{
			try {mmOutStream.close();} catch (Exception e) {}
			mmOutStream = null;
		}
		if (getMmSocket() != null)
		{
			try {getMmSocket().close();} catch (Exception e) {
				if (deviceCallback != null) {
					deviceCallback.onError(121);
				}
			}
			setMmSocket(null);
		}
	}

	/**
	 * If the streams cannot be obtained, error 122 is reported and both streams stay null. In that
	 * case enviaSocket only logs, and the reader exits on its first pass.
	 */
	public void startConnectedThread() {
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		try {
			tmpIn = getMmSocket().getInputStream();
			tmpOut = getMmSocket().getOutputStream();
		} catch (IOException e) {
			Log.e("BLUETOOTH", "temp sockets not created", e);
			if (deviceCallback != null) {
				deviceCallback.onError(122);
			}
		}
		setMmInStream(tmpIn);
		setMmOutStream(tmpOut);
		// The password is sent from a separate thread one second later, so ConnectThread returns
		// at once. The reader starts only after the password is sent, so the device's first reply
		// is handled while the state is still STATE_CONNECTING.
		Thread threadAutentica = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendMessage("BTSENHA: " + getSenha() + "\n");
				mThreadConnected = new ConnectedThread();
				mThreadConnected.start();
			}
		});
		threadAutentica.start();

	}

	public InputStream getMmInStream() {
		return mmInStream;
	}
	public void setMmInStream(InputStream mmInStream) {
		BluetoothUtil.mmInStream = mmInStream;
	}
	public BluetoothSocket getMmSocket() {
		return mmSocket;
	}
	public void setMmSocket(BluetoothSocket mmSocket) {
		BluetoothUtil.mmSocket = mmSocket;
	}
	public OutputStream getMmOutStream() {
		return mmOutStream;
	}

	public void setMmOutStream(OutputStream mmOutStream) {
		BluetoothUtil.mmOutStream = mmOutStream;
	}

	public void setInstallerOrderItem(InstallerOrderItem mInstallerOrderItem) {
		BluetoothUtil.mInstallerOrderItem = mInstallerOrderItem;
	}

	public static InstallerOrderItem getInstallerOrderItem() {
		return mInstallerOrderItem;
	}

	public void setDeviceCallback(DeviceCallback deviceCallback) {
		this.deviceCallback = deviceCallback;
	}
	public void removeDeviceCallback() {
	this.deviceCallback = null;
    }
	private class ConnectThread extends Thread {
		public ConnectThread() {
			BluetoothSocket tmpSocket = null;

            try{
					// The socket is made in the constructor from mDevice, so connect must set
					// mDevice first. If creation fails, the socket stays null and the connect call
					// in run throws, which is reported through onConnectError.
					tmpSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
			}catch (Exception e)
			{
				e.printStackTrace();
			}

			BluetoothUtil.this.setMmSocket(tmpSocket);
		}

		public void run()
		{
			// The state is set before connecting so that the later password send passes
			// sendMessage's STATE_NONE check.
			mEstado = STATE_CONNECTING;
			mBluetoothAdapter.cancelDiscovery();
			try {
				BluetoothUtil.this.getMmSocket().connect();
				if (deviceCallback != null) {
					deviceCallback.onDeviceConnected(mDevice);
				}
			} catch (Exception e) {
					e.printStackTrace();
					// Cleanup runs only if no other path has already changed the state while the
					// connect attempt was failing.
					if (mEstado == STATE_CONNECTING) {
						mEstado = STATE_NONE;
						BluetoothUtil.this.disconectaSPP();
						conectado = false;
					}
					if (deviceCallback != null) {
								deviceCallback.onConnectError(mDevice, e.getMessage());
					}
					return;
			}
			synchronized (this) {
				BluetoothUtil.mThreadConnect = null;
			}

			BluetoothUtil.this.startConnectedThread();
		}
	}

	/**
	 * Reads replies until the stream is gone or a read fails. While the state is STATE_CONNECTING
	 * it treats each read as the reply to the password. Every read is passed on trimmed to
	 * onMessage.
	 */
	public class ConnectedThread extends Thread {

		public void run() 
		{
			Log.i("BLUETOOTH", "BEGIN mConnectedThread");
			byte[] buffer = new byte[1024];
			int bytes;
			
	        while (true) 
	        {
				try
				{
					if (mmInStream == null) {
						mEstado = STATE_NONE;
						conectado = false;
						break;
					}
					// keep one byte free for the terminating zero
	                bytes = mmInStream.read(buffer, 0, buffer.length - 1);
	                buffer[bytes] = 0;
	                
	        		// Prefix checks below use this untrimmed text. Only the callback copy is
	        		// trimmed.
	        		String lerBuffer = new String(buffer, 0, bytes, "UTF-8");


					if (deviceCallback != null) {
					       deviceCallback.onMessage(lerBuffer.trim());
					}


						if (mEstado == STATE_CONNECTING)
						{
							// For a reply such as "BT+AUTENTICADO:2.1*123456/..." the version is
							// "2.1" and the IMEI is "123456". With no '/', the IMEI is empty. With
							// no '*', substring throws and the catch path disconnects.
							if (lerBuffer.length() >= 15 && lerBuffer.substring(0, 15).equals("BT+AUTENTICADO:")) {
								mEstado = STATE_CONNECTED;
								setVersaoDispositivo(lerBuffer.substring(15, lerBuffer.indexOf("*")));
								conectado = true;

								if (lerBuffer.indexOf("/") >= 0) {
									setImeiDevice(lerBuffer.substring(lerBuffer.indexOf("*") + 1, lerBuffer.indexOf("/")));
								} else {
									setImeiDevice("");
								}

								mThreadHeartBeatBT = new HeartBeatBTThread();
								mThreadHeartBeatBT.start();
							} else {
								// A device error ends the reader loop. The streams stay open until
								// disconectaSPP or cancel runs.
								if (lerBuffer.length() >= 8 && lerBuffer.substring(0, 8).equals("BT+ERRO1")) {
									mEstado = STATE_NONE;
									conectado = false;
									if (deviceCallback != null) {
										deviceCallback.onDeviceDisconnected(mDevice,lerBuffer);
									}
									break;
								} else {
									// Any other reply closes the link but keeps looping. The next
									// pass finds the input stream null and exits.
									mEstado = STATE_NONE;
									BluetoothUtil.this.disconectaSPP();
									if (deviceCallback != null) {
										deviceCallback.onDeviceDisconnected(mDevice, lerBuffer);
									}
								}
							}
						} else {
							if (mEstado == STATE_CONNECTED)
							{
								if(lerBuffer.length() > 9 && lerBuffer.substring(0,9).equals("OK/PARAM/"))
								{
								} else {
									if (lerBuffer.length() > 9 && lerBuffer.substring(0, 9).equals("OK/PORTA/")) {
									}
								}

								if (lerBuffer.length() >= 27) {
									if (lerBuffer.substring(0, 12).equals("OK/PARAM/69/")) {
									}
								}


								if (lerBuffer.length() > 5 && lerBuffer.substring(0, 5).equals("+RET:")) {
								} else {

								}

							}
						}
				}catch (Exception e)
				{
					// Any read or parse failure ends here. It closes the link, reports a close
					// failure as onConnectError, and reports the original message as
					// onDeviceDisconnected.
					mEstado = STATE_NONE;
					try {
						BluetoothUtil.this.disconectaSPP();
					} catch (Exception e2) {
						if (deviceCallback != null) {
							deviceCallback.onConnectError(mDevice,e2.getMessage());
						}
					}
					conectado = false;
					if (deviceCallback != null) {
						deviceCallback.onDeviceDisconnected(mDevice,e.getMessage());
					}
	        		break;
	        	}
			}
	        
			synchronized (this) {
				BluetoothUtil.mThreadConnected = null;
			}
		}
		
		
		/**
		 * Closing the streams makes a blocked read throw, so run ends through its catch path. This
		 * is private to the inner class but reachable from desconectaBluetooth.
		 */
		private void cancel() 
		{
			BluetoothUtil.this.disconectaSPP();
			
			synchronized (this) {
				BluetoothUtil.mThreadConnected = null;
				BluetoothUtil.mThreadConnect = null;
				BluetoothUtil.mThreadHeartBeatBT = null;
			}	
		}
	}
	/**
	 * Ticks once a second while the state is STATE_CONNECTED, and on every 60th tick sends
	 * "HeartBeat=" with the count, for example at 60 and 120. The state is checked again after the
	 * sleep so nothing is sent after a disconnect.
	 */
	private class HeartBeatBTThread extends Thread {

		public void run() {
			while (mEstado == STATE_CONNECTED)
			{
				setCountHB(getCountHB() + 1);
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (getCountHB() % 60 == 0)
				{
					if (mEstado == STATE_CONNECTED) {
						sendMessage("HeartBeat=" + getCountHB());
					}
			   }
			}
		}

	}

	/**
	 * Writes raw bytes with no terminator added. If no output stream exists, it logs and sends
	 * nothing.
	 */
	private void enviaSocket(byte[] bytes)  {
		try{

			if (mmOutStream != null)
			{
				mmOutStream.write(bytes);
			} else {
				Log.e("BLUETOOTH", "Exception during enviaSocket!!");
			}
		}catch(IOException e){ Log.e("BLUETOOTH", "Exception during enviaSocket", e);}
	}

	public boolean isTurnedOn() {
		if (mBluetoothAdapter != null) {
			return mBluetoothAdapter.isEnabled();
		} else {
			return false;
		}
	}

    /**
     * If the stored address is rejected, it retries with the address upper-cased. A second
     * rejection throws to the caller.
     */
    public void connect() {
        try{
			mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco());
        } catch (Exception exce){
            mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco().toUpperCase());
        }

		conectado = false;
        mThreadConnect = new ConnectThread();
        mThreadConnect.start();
    }

	/**
	 * Synchronized so that the password, heartbeat and command sends from different threads do not
	 * interleave on the stream. An empty message sends nothing.
	 */
	private synchronized void sendMessage(String message, int milliseconds, String logText ) {
        if (mEstado == STATE_NONE)
        {
            conectado = false;
            return;
        }
        if (message.length() > 0)
        {
            enviaSocket(message.getBytes());
        }
    }
	private synchronized void sendMessage(String message)  {sendMessage(message,0,"");}	


	public void loginDevice(String hostName) {
		// Uses the text after the first '/' of hostName, or the whole name if there is none,
		// because indexOf gives -1 and adding 1 gives 0. The salted MD5 is then cut to its first
		// 10 hex characters.
		String new_hash = BluetoothUtil.getMD5("oIbAfXbXx " + hostName.substring(hostName.indexOf("/") + 1) + " xBxCx").substring(0, 10);
		sendMessage("BTCSENHA: " + new_hash);
	}
	/**
	 * These commands, like the login hash, go out without the newline that the startup password
	 * line carries.
	 */
	public void askBlockStatus() {
		sendMessage("AT+CRWP=9,54,8");
	}

	public void block() {
		sendMessage("AT+CRWP=9,71,1,1");
	}

	public void unblock() {
		sendMessage("AT+CRWP=9,71,1,0");
	}



}
