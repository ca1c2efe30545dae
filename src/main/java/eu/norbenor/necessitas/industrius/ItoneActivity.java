/*
 * Starts an Itone_Service_Listen server on ITONE_PORT when the activity is created and stops it in
 * onDestroy before the activity itself is torn down.
 */
package eu.norbenor.necessitas.industrius;

import android.app.Activity;
import android.os.Bundle;

public class ItoneActivity extends Activity {
	static final int ITONE_PORT = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_listen = new Itone_Service_Listen(this);
		m_listen.StartServer(ITONE_PORT);
	}

	@Override
	protected void onDestroy() {
		m_listen.StopServer();
		super.onDestroy();
	}

	private Itone_Service_Listen m_listen;
}
