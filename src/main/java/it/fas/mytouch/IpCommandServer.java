/*
 * Runs a TCP command server on port 8889 in a background thread started by the constructor. Each
 * new connection first evicts earlier clients from the same remote IP, and then is accepted with a
 * greeting, up to 10 clients. Log(String) broadcasts text to the clients whose logged flag is
 * true, and SendResponse uses it to send a command's freekey and return string. Access to
 * clientslist is synchronized on this instance.
 */
package it.fas.mytouch;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class IpCommandServer {
	int PORT = 8889;
	ServerSocket serverSocket;
	Thread t;
	Context context;
	
	ArrayList<IpCommandServerClient> clientslist;  
	
	public IpCommandServer(Context context) {
		this.context = context;
		this.clientslist= new ArrayList<IpCommandServerClient>();
		this.StartServer(); 
		
	}

	/**
	 * Writes to one socket regardless of its logged flag; write errors are only printed.
	 */
	public void Log(Socket socket,String str) {
			    	
	    	 try {
				socket.getOutputStream().write(str.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    
    }
	
	public void SendResponse(CommandBoss.Command commandObj) {
		
		String res;
		
    	res = String.format("%s %s\r\n", commandObj.freekey,commandObj.returnstring);
    	Log(res);
    }
	
	 /**
	  * Returns just the IP text without the port, so two connections from the same host compare
	  * equal.
	  */
	 String GetRemoteAddress(Socket socket) {
    	
		String str;
		SocketAddress s = socket.getRemoteSocketAddress();
		InetSocketAddress inetSocketAddress = (InetSocketAddress) s; 
		str = inetSocketAddress.getAddress().getHostAddress(); 
		 
		
		return str;
    }
	
	// only to the clients that logged in
	public synchronized void Log(String str) {
		    	
	    	 // A socket that fails to write is dropped, and i is decremented so the element
	    	 // shifted into slot i is not skipped.
	    	 for(int i=0;i<clientslist.size();i++) {
	    		 IpCommandServerClient client = clientslist.get(i);
	    		 Socket socket = client.socket;
	    		 if(socket != null && client.logged){
	    			 try {
	    				
	    					 socket.getOutputStream().write(str.getBytes());
	    				 
					} catch (IOException e) {
						Uti.Log(String.format("Client %d is closed !!!",i));
						clientslist.remove(i);
						i--;
						e.printStackTrace();
					}
	             }
	    	}
	    
    }
	
	/**
	 * Drops null sockets, and closes and removes any client with the same remote IP as the new
	 * socket. For example, a host that reconnects loses its old session before the new one is
	 * added.
	 */
	synchronized void RemoveSameAddress(Socket socket) {
		String address;

		address = GetRemoteAddress(socket);  
		 
		for(int i=0;i<clientslist.size();i++) {
			try {
				Socket s = clientslist.get(i).socket;
			
				if(s == null) {
					clientslist.remove(i);
					i--;
					continue;
				}
					
				String clientaddress = GetRemoteAddress(s);
					
				if(clientaddress.equals(address)) {
					s.close();
					clientslist.remove(i);
					i--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void StartServer() {
		
		t = new Thread(new Runnable() {
			   @Override
			   public void run() {
					   
				   android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);				   
				   
				   try {
					   String str;
					   str = "Open IpCommandServer port " + PORT;
					   Glo.dbg(str);
					   serverSocket = new ServerSocket(PORT);
					   // Accepts until an IOException, which ends the thread; nothing reopens the
					   // port afterwards.
					   while(true) {
						    Socket socket = serverSocket.accept();
						      
						    RemoveSameAddress(socket);
						    
						    // Holding the lock makes the size check and the add atomic with
						    // respect to Log and RemoveSameAddress. With 2 clients present, the
						    // newcomer is told it is one of 3, and an eleventh connection is
						    // refused and closed.
						    synchronized (IpCommandServer.this) {
						    if(clientslist.size() < 10) {
								IpCommandServerClient client = new IpCommandServerClient(socket);
								clientslist.add(client);
								str = String.format("Hello :-) you are one of %d clients! I am %s\r\n",clientslist.size(),Glo.MACaddress);
								Log(socket,str);
							}
						    else {
						    		 Log(socket,"To much client\r\n");
						    		 socket.close();
						    	 }
						    }
					   }
				   }
				   catch (IOException e) {
					 e.printStackTrace();
				   } 
			   }
			  });

		t.start();
	}
	
			
}
