/*
 * Sends text commands to a LAN device over an already opened socket, as Callable units meant to be
 * run by an executor. A query discards stale input, writes the command framed by newlines, waits
 * for input to become ready and collects every line then available. A plain command only writes
 * and logs. Both use the caller's socket and streams and return null when the socket is not
 * connected.
 */
package dorrito.apph.conn;

import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Callable;

public class CommAtomLANCollection {



	public static class CommAtomQuery implements Callable<String> {

		private final String command;
		private final PrintWriter outBuffer;
		private final BufferedReader inBuffer;
		private final Socket socket;

		public CommAtomQuery(Socket socket, PrintWriter outBuffer,
				BufferedReader inBuffer, String command ) {
			this.command = command;
			this.outBuffer = outBuffer;
			this.inBuffer = inBuffer; 
			this.socket = socket;
		}

		@Override
		public String call() {
			if(!socket.isConnected()) {
				return null;
			}

			long t = System.currentTimeMillis();
			String response = "";

			try { 
				// Lines left over from earlier exchanges are discarded first so they are not read
				// as this reply.
				flushBuffer();
				outBuffer.print("\n" + command + "\n");
				outBuffer.flush();

				int timeSum = 0;
				// Polls in 10 ms steps; with a 1000 ms socket timeout it gives up once timeSum
				// exceeds 2000, after about 2010 ms, then queues a priority STOP and returns an
				// empty string.
				while(!inBuffer.ready()) {
					if(timeSum > ( 2 * socket.getSoTimeout())) {
						Log.w("Query '%s' to LAN device -> no response  ", command);
						ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
						return(""); 
					}
					sleepMs(10);
					timeSum += 10;
				}

				//answer could be split into several strings		        	
				int l = 0;
				// Lines are joined with newlines while more input is ready; the 5 ms pause gives
				// later lines of a split reply time to arrive.
				while(inBuffer.ready()) {
					if(l > 0) { //separate if needed
						response += "\n"; 
					}
					response += inBuffer.readLine();
					l++;
					sleepMs(5);
				}
			} catch (IOException e) { //no response was received
			}
			Log.c("Query to LAN device [%s]: %s -> '%s' (%.0f ms)",
					ConnectionManager.currentBoard == 0 ? "A" : "B",
							command, response, (System.currentTimeMillis() - t) * 1.0);
			Log.c("Thread: %s",Thread.currentThread());
			return response;
		}   

		private void flushBuffer() {
			if(outBuffer!=null) {
				outBuffer.flush();
			}
			try {
				while((inBuffer!=null) && inBuffer.ready()) {
					sleepMs(5);
					inBuffer.readLine();
				}
			} catch (IOException e) { }
		}
	}








	public static class CommAtomCommand implements Callable<String> {

		private final String command;
		private final PrintWriter outBuffer;
		private final Socket socket;

		public CommAtomCommand(Socket socket, 
				PrintWriter outBuffer,
				String command) {
			this.command = command;
			this.outBuffer = outBuffer;
			this.socket = socket;
		}

		@Override
		public String call() {
			if(!socket.isConnected()) {
				return null;
			}

			//send command
			outBuffer.print("\n" + command + "\n");
			outBuffer.flush();
			sleepMs(5);
			// Commands with this prefix are still sent but are not logged.
			if(!command.startsWith("CONF:NOIS:BOAR")) {
				Log.c("Write to LAN device [%s]: %s",
						ConnectionManager.currentBoard == 0 ? "A" : "B", command);
			}
			return null;
		}   
	}



	private static void sleepMs(int ms) {
		// An interrupt is swallowed and only ends the sleep early.
		try { Thread.sleep(ms); } catch (InterruptedException e1) { } 
	}

}
