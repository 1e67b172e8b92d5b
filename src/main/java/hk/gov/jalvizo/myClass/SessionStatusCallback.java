package hk.gov.jalvizo.myClass;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Session callback that hands every state change on to onSessionStateChange.
 */
public abstract class SessionStatusCallback implements Session.StatusCallback {

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// All three arguments are passed on unchanged, for every state change.
		onSessionStateChange(session, state, exception);
	}

	public abstract void onSessionStateChange(Session session, SessionState state, Exception exception);
}
