package com.norsanor.player.free.download;

import android.content.Context;

import in.jalnerex.theme.ThemeColors;

public class CoverRequestHandler extends com.squareup.picasso.RequestHandler {
	Context context;
	
	CoverRequestHandler(Context context) {
		this.context=context;
	}
	
	@Override
	public boolean canHandleRequest(com.squareup.picasso.Request data){
		// Accepts only requests whose scheme is one of the two cover schemes.
		return data.uri!=null
			&&( 
				 AppUtils.COVER_SCHEME_BY_PATH .equals(data.uri.getScheme()) 
				 ||AppUtils. COVER_SCHEME_BY_ID .equals(data.uri.getScheme()));
	}
	
	@Override
	public com.squareup.picasso.RequestHandler.Result load(com.squareup.picasso.Request data, int networkPolicy) {
		// Stays null when the path cannot be resolved or any step throws. For example, a missing
		// or non-numeric "fa" parameter makes parseInt throw.
		com.squareup.picasso.RequestHandler.Result s=null;
		try{
			
			int fallback=ThemeColors.fallbackColor;
			final int fa=Integer.parseInt(data.uri.getQueryParameter( "fa"));
			String path=null;
			if(AppUtils.COVER_SCHEME_BY_PATH.equals(data.uri.getScheme()))
				path=data.uri.getQueryParameter("p");
			else if(AppUtils.COVER_SCHEME_BY_ID.equals(data.uri.getScheme()))
				path=MyApplication.musicLibrary.resolvePath(data.uri.getQueryParameter("a"));
			
			if(path!=null)
				s=new com.squareup.picasso.RequestHandler.Result(AppUtils.loadCoverBitmap(context, path, 0, 0, fa), com.squareup.picasso.Picasso.LoadedFrom.DISK);
				
		}catch(Throwable e){e.printStackTrace();}
		
		return s;
	}
}
