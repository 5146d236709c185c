/*
 * Logs a user in by fetching a URL and handing the response body to a parser class named in the
 * provider configuration. The parsed user becomes currentUser, which getCurrentUser returns and
 * which createUserSession and logout also set. After a successful login, observers are notified on
 * the main thread; logout notifies them on the calling thread. showLoginDialog shows a tagged
 * login dialog fragment, reusing one that is already registered.
 */
package de.seltatec.android.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.seltatec.android.core.xml.LoginParser;
import de.seltatec.android.model.User;
import de.seltatec.android.view.login.LoginDialogFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class DefaultLoginProvider extends LoginProvider {

	protected User currentUser;
	protected User cachedUser;

	@Override
	public User getCurrentUser() {
		return currentUser;
	}
	
	@Override
	public void login(Map<String, Object> args) throws Exception {
			String url = (String)args.get("url");
			String username = (String)args.get("username");
			String password = (String)args.get("password");
		
			URL urlObj = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			InputStream is = null;
			
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			// For HTTP error statuses such as 404, getInputStream throws FileNotFoundException, so
			// the error body is parsed instead of aborting.
			try {
				is = urlConnection.getInputStream();
			}
			catch (FileNotFoundException e)
			{
				is = urlConnection.getErrorStream();
			}		

			// the parser class is taken from the provider configuration
			Class<?> cl = Class.forName(config.getString("APIClass"));
			// The configured class needs a public constructor taking an InputStream, and it must
			// cope with error-stream content too.
			LoginParser parser = (LoginParser) cl.getConstructor(InputStream.class).newInstance(is);
			try {
				currentUser = parser.parseLogin();
			} finally {
				IOUtils.closeQuietly(is);
				urlConnection.disconnect();
			}
			
			if (currentUser != null)
			{
				// Credentials come from the call arguments, not from the server response.
				currentUser.setUserName(username);
				currentUser.setPassword(password);
				// login may run off the main thread; observers update views
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						setChanged();
						notifyObservers();
					}
				});
			}
			else
			{
				// currentUser is already null here, so a failed login notifies no observers.
				currentUser = null;
			}	
	}	
	
	@Override
	public void createUserSession(String username, String password, String cookie, Map<String, String> permissions) {
		currentUser = new User();
		currentUser.setUserName(username);
		currentUser.setPassword(password);
		currentUser.setPermissions(permissions);
	}

	@Override
	public void logout() {
		currentUser = null;
		this.setChanged();
		this.notifyObservers();
	}


	@Override
	public void clearCache(JSONObject profile) {
		cachedUser = null;
	}

	@Override
	public void showLoginDialog(FragmentManager fm, Runnable runnable) {
	    
		try {
			LoginDialogFragment dialog;
			// Reusing the tagged fragment avoids stacking a second login dialog; the new runnable
			// becomes its callback either way.
			Fragment existingDialog = fm.findFragmentByTag("loginDialog");
			if (existingDialog != null) {
				dialog = (LoginDialogFragment) existingDialog;
			} else {
			    Class<?> cl = Class.forName(getLoginDialogClassName());
			    Method method = cl.getMethod("newInstance", int.class);
			    // The configured dialog class must declare a static newInstance(int); any
			    // reflection failure lands in the catch below.
			    dialog = (LoginDialogFragment) method.invoke(null, new Integer(0));  
			}	
			dialog.setCallback(runnable);
			// A reused dialog that is already attached is not shown again; it only gets the new
			// callback.
			if (!dialog.isAdded()) {
			    dialog.show(fm, "loginDialog");
			}
			
		} catch (Exception e) {
		    // Failures are only logged, so the runnable is never run.
		    Log.e("SELTATEC", "could not initiate login: " + Log.getStackTraceString(e));
		} 

	}

}
