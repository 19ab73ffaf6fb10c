package it.fas.mytouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Message {
	int _msgtaskcounter =0 ;
	long _timer=0;
	long _timerdebug=0;
	int _timerstate=0;

	private Runnable _mytaskMessage = new Runnable() {
		@Override
		public void run() {

			try {

				while (Glo.exitalltasks.get()==false)
				{
					if (System.currentTimeMillis()>_timerdebug)
					{
					_timerdebug=System.currentTimeMillis()+1000;
					}
					
					switch (_timerstate) {
					case 0:
						try {
							MessageTask(); // this instance: Glo.message is set only once the constructor has returned
						} catch (Exception e) {
							e.printStackTrace(); // a failed pass ends only this pass, not the task
						}
						_timerstate++;
						_timer = System.currentTimeMillis() + 100;
						break;
					case 1:
						if (System.currentTimeMillis() > _timer)
							_timerstate = 0;
						break;
					default:
						break;

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	public Message()
	{
		_thread=new Thread(_mytaskMessage);
		_thread.setPriority(1); 
		_thread.setDaemon(false);
		_thread.start();
	}
	Thread _thread;

	// added to and cleared by other threads than the one that renders it
	public List<Msg> _messageList = Collections.synchronizedList(new ArrayList<Msg>());

	public static class Msg {
		public String message;
		public String type;
		public String datetime;
		public boolean printed;
	}

	public void AddMessage(String message1) {
		Msg m = new Msg();
		m.message = message1;
		m.type = "append";
		m.printed = false;
		_messageList.add(m);
	}

	public void AddMessage(String type1, String message1) {
		Msg m = new Msg();
		m.message = message1;
		m.type = type1;
		_messageList.add(m);
	}

	public void MessageTask() {
		if (Glo.pageLoaded == false)
			return;

		// send a message to web
		int counter = 0;
		synchronized (_messageList) {
			for (int i = 0; i < _messageList.size(); i++) {
				Msg m = _messageList.get(i);
				if (!m.printed) {
					m.printed = true;

					Uti.FROM_ANDROID_RenderText("MyMessage", m.type, m.message);

					counter++;
				}
			}
		}

	}

}
