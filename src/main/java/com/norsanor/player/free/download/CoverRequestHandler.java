package com.norsanor.player.free.download;

import android.content.Context;

import in.jalnerex.theme.ThemeColors;

public class CoverRequestHandler extends com.b.a.z {
	Context context;
	
	CoverRequestHandler(Context context) {
		this.context=context;
	}
	
	@Override
	public boolean a(com.b.a.x data){
		// Accepts only requests whose scheme is one of the two cover schemes.
		return data.d!=null
			&&( 
				 AppUtils.COVER_SCHEME_BY_PATH .equals(data.d.getScheme()) 
				 ||AppUtils. COVER_SCHEME_BY_ID .equals(data.d.getScheme()));
	}
	
	@Override
	public com.b.a.z.a a(com.b.a.x data, int networkPolicy) {
		// Stays null when the path cannot be resolved or any step throws. For example, a missing
		// or non-numeric "fa" parameter makes parseInt throw.
		com.b.a.z.a s=null;
		try{
			
			int fallback=ThemeColors.fallbackColor;
			final int fa=Integer.parseInt(data.d.getQueryParameter( "fa"));
			String path=null;
			if(AppUtils.COVER_SCHEME_BY_PATH.equals(data.d.getScheme()))
				path=data.d.getQueryParameter("p");
			else if(AppUtils.COVER_SCHEME_BY_ID.equals(data.d.getScheme()))
				path=MyApplication.musicLibrary.resolvePath(data.d.getQueryParameter("a"));
			
			if(path!=null)
				s=new com.b.a.z.a(AppUtils.loadCoverBitmap(context, path, 0, 0, fa), com.b.a.t.d.DISK);
				
		}catch(Throwable e){e.printStackTrace();}
		
		return s;
	}
}
