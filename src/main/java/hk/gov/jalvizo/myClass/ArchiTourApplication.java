package hk.gov.jalvizo.myClass;

import android.app.Application;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * The application; holds the friends picked in PickFriendsActivity for an event invitation.
 */
public class ArchiTourApplication extends Application {
	/**
	 * Null until the first Done in the picker; each later pick replaces it.
	 */
	private List<GraphUser> selectedUsers;

	public List<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(List<GraphUser> users) {
		selectedUsers = users;
	}
}
