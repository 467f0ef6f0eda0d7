/*
 * Closes the track-info progress dialog and shows a long toast saying that track information could
 * not be fetched.
 */
package com.mivorio.dev546104.app962101;

import android.widget.Toast;

final class Audio523067$19 implements Runnable
{
    final Audio523067 owner;
    Audio523067$19(Audio523067 owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
    	owner.removeDialog(Audio523067.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(owner, 
				       R.string.unable_to_get_track_info,
		   		       Toast.LENGTH_LONG).show();
    }
	 
}
