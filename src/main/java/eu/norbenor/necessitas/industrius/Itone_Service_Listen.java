/*
 * Runs a TCP server that turns each connecting client into an audio session on this device. A
 * listener thread accepts sockets and posts them to the Handler, which wraps each in a
 * client_sockt with its own reader thread and keeps it in client_list. The client's first int
 * picks the mode: bundled alarm MP3 playback driven by play/stop commands, or raw PCM streamed
 * straight to an AudioTrack. When a session's reader ends, it posts itself back to the Handler for
 * removal. StartServer must come before any client is served, and StopServer closes the listener
 * and then every tracked client.
 */
package eu.norbenor.necessitas.industrius;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class Itone_Service_Listen {
	private static final int ITONE_ADD_CLIENT = 1000;
	private static final int ITONE_REMOVE_CLIENT = 1001;
	private static final int ITONE_MP3 = 128;
	private static final int ITONE_PCM = 129;
	private static final int ITONE_MP3_PLAY = 16;
	private static final int ITONE_MP3_STOP = 17;

	class client_sockt implements Runnable{
		public boolean open(Socket c){
			if(m_isOpen){
				close();
			}

			socket = c;

			try {
				in_data = new DataInputStream(socket.getInputStream());
				out_data = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			m_isOpen = true;

			clientThread = new Thread(this);
			clientThread.start();

			return m_isOpen;
		}

		public void close(){
			if(m_isOpen){
				m_isOpen = false;

				try {
					// Shutting the input down first makes a reader thread blocked in readInt or
					// read give up, so the join below can return.
					socket.shutdownInput();
					socket.shutdownOutput();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					in_data.close();
					out_data.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				clientThread.interrupt();
				try {
					clientThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public boolean isOpen(){
			return m_isOpen;
		}

		// The first int sent by the client selects the session type.
		public void run(){
			try {
				int cmd = in_data.readInt();

				switch(cmd){
				case ITONE_MP3:
					procPlayMp3();
					break;

				case ITONE_PCM:
					procPlayPcm();
					break;

				default:
					throw new IOException("invalid cmd");
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// m_isOpen is false only when close() came from outside, which means the owner has
			// already dropped this client, so only a session that ended by itself asks to be
			// removed.
			if(m_isOpen){
				msgHandle.sendMessage(Message.obtain(msgHandle, ITONE_REMOVE_CLIENT, this));
			}
		}

		private void procPlayMp3(){
			MediaPlayer player = new MediaPlayer();

			// Each loop reads one command int. Unknown values are skipped, and an IOException,
			// including end of stream, ends the session.
			while(m_isOpen && !Thread.interrupted()){
				try {
					int subCmd = in_data.readInt();

					switch(subCmd){
					case ITONE_MP3_PLAY:
						try {
							AssetFileDescriptor afd = m_context.getResources().getAssets().openFd("alarm.mp3");

							// The reset lets a repeated PLAY restart the file from its start
							// whatever state the player is in.
							player.reset();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							player.prepare();
							player.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;

					case ITONE_MP3_STOP:
						try {
							player.stop();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						break;

					default:
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}

			try {
				if(player.isPlaying()){
					player.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			player.release();
		}

		private void procPlayPcm(){
			int SRATE = 8000;
			int spec = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int fmt = AudioFormat.ENCODING_PCM_16BIT;

			int size = AudioTrack.getMinBufferSize(SRATE, spec, fmt);
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					SRATE,
					spec,
					fmt,
					size,
					AudioTrack.MODE_STREAM);

			// The buffer holds three minimum-size chunks, so one read can bring in more than the
			// track's minimum buffer.
			byte[] out_bytes = new byte[size * 3];
			// the odd byte of a read waits at the front for the rest of its 16-bit sample
			int odd = 0;

			audioTrack.play();

			while(m_isOpen && !Thread.interrupted()){
				try {
					int readLen = in_data.read(out_bytes, odd, out_bytes.length - odd);
					if(readLen < 0){
						break;
					}
					readLen += odd;
					// Only whole 16-bit samples are written. For example, with odd 0 a 5-byte read
					// gives readLen 5 and odd 1, so 4 bytes are written and byte 4 moves to index
					// 0. The next read then starts at index 1, and 3 more bytes give readLen 4 and
					// odd 0.
					odd = readLen % 2;
					audioTrack.write(out_bytes.clone(), 0, readLen - odd);
					System.arraycopy(out_bytes, readLen - odd, out_bytes, 0, odd);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}

			audioTrack.stop();
			audioTrack.release();
		}

		private boolean m_isOpen;
		private Thread clientThread;
		private Socket socket;
		private DataInputStream in_data;
		private DataOutputStream out_data;
	}

	class Server_Listen implements Runnable{
		public boolean open(int port){
			if(m_isOpen){
				close();
			}

			listenPort = port;
			try {
				server = new ServerSocket(listenPort);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			m_isOpen = true;
			recvThread = new Thread(this);
			recvThread.start();

			return m_isOpen;
		}

		public void close(){
			if(m_isOpen){
				m_isOpen = false;

				try {
					// Closing the server socket is what breaks a blocked accept(); the interrupt
					// alone would not wake it.
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				recvThread.interrupt();
				try {
					recvThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public boolean isOpen(){
			return m_isOpen;
		}

		public int port(){
			// Reports 0 while the listener is not open.
			return m_isOpen ? listenPort : 0;
		}

		public void run(){
			while(m_isOpen){
				if(Thread.interrupted()){
					break;
				}

				try {
					Socket client = server.accept();

					// Accepted sockets are passed to the Handler's thread so that client_list is
					// only changed there.
					msgHandle.sendMessage(Message.obtain(msgHandle, ITONE_ADD_CLIENT, client));
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
		}

		private boolean m_isOpen;
		private int listenPort;
		private Thread recvThread;
		private ServerSocket server;
	}

	Itone_Service_Listen(Context context){
		m_context = context;
	}

	Handler msgHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(m_active){
				switch(msg.what){
				case ITONE_ADD_CLIENT:
					addClient((Socket)msg.obj);
					break;

				case ITONE_REMOVE_CLIENT:
					removeClient((client_sockt)msg.obj);
					break;

				default:
					break;
				}
			}else if(msg.what == ITONE_ADD_CLIENT){
				try {
					((Socket)msg.obj).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	public boolean StartServer(int listenPort){
		if(m_active){
			StopServer();
		}

		// Each start gets a new list and listener; the earlier ones were emptied and closed by
		// StopServer.
		client_list = new LinkedList<client_sockt>();
		server_listen = new Server_Listen();
		m_active = server_listen.open(listenPort);

		return m_active;
	}

	public void StopServer(){
		if(m_active){
			m_active = false;
			// The listener is closed before the clients, so no new client is added while the list
			// is being emptied.
			server_listen.close();

			for(int i=0; i < client_list.size(); i++){
				client_list.get(i).close();
			}
			client_list.clear();
		}
	}

	public boolean isListen(){
		return m_active;
	}

	private void addClient(Socket c){
		if(m_active){
			client_sockt client = new client_sockt();
			// A client is tracked only if its streams opened; otherwise the socket is simply
			// dropped.
			if(client.open(c)){
				client_list.add(client);
			}
		}
	}

	private void removeClient(client_sockt c){
		if(m_active){
			client_list.remove(c);
			c.close();
		}
	}

	private boolean m_active;
	private Context m_context;

	private Server_Listen server_listen;
	private List<client_sockt> client_list;
}
