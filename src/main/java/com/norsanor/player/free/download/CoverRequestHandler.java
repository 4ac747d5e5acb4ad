/*
 * Lets Picasso load cover art from URIs with either of two custom schemes: canHandleRequest claims
 * them, and load turns the scheme's query parameter into a file path and decodes a bitmap from it.
 */
package com.norsanor.player.free.download;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class CoverRequestHandler extends RequestHandler {
	Context context;
	
	CoverRequestHandler(Context context) {
		this.context=context;
	}
	
	@Override
	public boolean canHandleRequest(Request data){
		return data.uri!=null
			&&( 
				 AppUtils.COVER_SCHEME_BY_PATH .equals(data.uri.getScheme()) 
				 ||AppUtils. COVER_SCHEME_BY_ID .equals(data.uri.getScheme()));
	}
	
	@Override
	public RequestHandler.Result load(Request data, int networkPolicy) {
		RequestHandler.Result s=null;
		try{
			
			// A missing or non-numeric fa parameter throws here; the catch only prints it, so load
			// returns null.
			final int fa=Integer.parseInt(data.uri.getQueryParameter( "fa"));
			String path=null;
			if(AppUtils.COVER_SCHEME_BY_PATH.equals(data.uri.getScheme()))
				path=data.uri.getQueryParameter("p");
			else if(AppUtils.COVER_SCHEME_BY_ID.equals(data.uri.getScheme()))
				path=MyApplication.musicLibrary.resolvePath(data.uri.getQueryParameter("a"));
			
			// When no path is obtained, no bitmap is decoded and null is returned.
			if(path!=null)
				s=new RequestHandler.Result(AppUtils.loadCoverBitmap(context, path, 0, 0, fa), Picasso.LoadedFrom.DISK);
				
		}catch(Throwable e){e.printStackTrace();}
		
		return s;
	}
}
