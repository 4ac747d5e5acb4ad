/*
 * Obtains user access to a storage tree through the Storage Access Framework and saves the tree
 * URI under "SAF_S_URI" in the "PP" preferences, where FileUtils.getDocumentFile reads it.
 * showSafExplanation shows a dialog, and its positive button opens the system tree picker.
 * handleSafResult takes the picker's result, stores the URI, takes persistable permission and then
 * runs the callback that was parked in pendingCallback.
 */
package in.jalnerex.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.norsanor.player.free.download.R;

public class SafHelper {
	/**
	 * Holds one callback at a time. A later explanation replaces it, and every handleSafResult
	 * call clears it.
	 */
	public static Runnable pendingCallback = null;
	
	public static void showSafExplanation(final Activity act, String description, String title, final Runnable callback) {
    	try {
    		MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
        	builder.title(R.string.needsaccess);
        	View content = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_saf_explanation, null);
        	TextView tv = content.findViewById(R.id.tv_description);
        	tv.setText(description);
        	builder.customView(content, true);
        	builder.positiveText(R.string.git_it_lets_do_it);
        	builder.negativeText(R.string.cancel);
			builder.stackingBehavior(StackingBehavior.ADAPTIVE);
			builder.callback(new MaterialDialog.ButtonCallback() {			
				@Override
				public void onPositive(MaterialDialog dialog) {
					requestTreeAccess(act);
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					Toast.makeText(act, R.string.failed, Toast.LENGTH_SHORT).show();
				}
			});
			builder.build().show();
			// This is set only after the dialog is shown, so a failure while building or showing
			// the dialog leaves the previous value in place.
			pendingCallback = callback;
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
				

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void handleSafResult(Context c, int resultCode, Intent data) {
        // A cancelled picker or missing data skips saving and leaves the callback unrun.
        if(resultCode != Activity.RESULT_OK || data == null) {
        	
        }
        else {
        	SharedPreferences p = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
        	String as = p.getString("SAF_S_URI", null);
        
        	Uri treeUri;
        
        	if(as != null) {
	        	treeUri = Uri.parse(as);
        	}
        
        	treeUri = data.getData();
        
        	if (treeUri != null)
        	{
        		p.edit().putString("SAF_S_URI", treeUri.toString()).apply();
        		// Only the read and write grant bits from the result's flags are passed on when
        		// persisting the permission.
        		int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            
        		c.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        
        		if(pendingCallback != null) pendingCallback.run();
        	}
        }
        
        // Clearing the callback here on success and on failure stops a later result from running a
        // stale callback.
        pendingCallback = null;
    }
    
    private static void requestTreeAccess(Activity act)
    {
    	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			
		try {
			// The picker's result returns to the activity's onActivityResult under request code
			// 7295.
			act.startActivityForResult(intent, 7295);
		} catch (ActivityNotFoundException e) {
			// This path is reached when no app handles the tree picker intent, and pendingCallback
			// stays set.
			new MaterialDialog.Builder(act).content(R.string.enable_document_app_first).positiveText(R.string.ok).show();
			e.printStackTrace();
		}
    }
}
