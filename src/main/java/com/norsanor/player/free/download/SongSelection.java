package com.norsanor.player.free.download;

import java.util.ArrayList;
import java.util.HashSet;

/** Maintains the list of selected songs and notifies the registered panels of changes. */
public class SongSelection {

	/**
	 * <ul>
	 * <li><code>TRUE</code> close the selection after an option is performed on it
	 * <li><code>FALSE</code> keep the selection active allowing multiple options to be selected.
	 * </ul>Set to <code>TRUE</code> whenever a new selection is started.
	 */
	public static boolean closeOnAction;

	/** list of song selected*/
	private static ArrayList<Song> songs;

	/** maintains list of paths to perform containsPath operation efficiently in {@link HashSet}*/
	private static HashSet<String> paths;

	/** the timeStamp when the selection was last modified */
	public static long lastModified;

	/** listeners for any change in selection. <br>
	 * i.e. when you {@link SongSelection#addSongs(ArrayList) add} or {@link SongSelection#removeAt(int) remove} a {@link Song} */
	private static ArrayList<SongSelectionPanel> listeners;


	/** adds a listener to be notified on any change in selection*/
	public static void addListener(SongSelectionPanel listener){
		
		// The list is created lazily and set back to null when the last listener is removed.
		if(listeners==null){
			listeners=new ArrayList<SongSelectionPanel>();
		}
		
		// There is no duplicate check, so a panel added twice is notified twice.
		listeners.add(listener);
	}
	
	/** removes a listener that was notified on any change in selection*/
	public static void removeListener(SongSelectionPanel listener){
		if(listeners!=null){
			listeners.remove(listener);
			if(listeners.isEmpty())
				listeners=null;
		}
	}

	/** adds the songs whose paths are not selected yet */
	public static void addSongs(ArrayList<Song> a){
		// Null or empty input does nothing and notifies nobody.
		if(a!=null&&a.size()!=0){
			
			if(paths==null)
				paths=new HashSet<String>();
			
			if(songs==null){
				songs=new ArrayList<Song>();
				closeOnAction=true;
			}
			
			for( Song s:a){
				if(s!=null){
					// Songs are deduplicated by path. Adding A, B and a song with A's path adds
					// two songs.
					if( !paths.contains(s.path)){
						songs.add(s);
						paths.add(s.path);
					}
				}
			}
			
			// Listeners are notified even if every song was already selected.
			notifyListeners();
		}
	}

	public static void toggleSong(Song s) {
		if(s!=null && s.path!=null){
			ArrayList<Song> l=new ArrayList<Song>();
			l.add(s);
			
			// Membership is decided by path, not by Song identity.
			if(containsPath(s.path))
				removeSongs(l);
			else
				addSongs(l);
		}
		
	}
	
	public static void removeSongs(ArrayList<Song> a){
		if(a!=null&&a.size()!=0&&paths!=null&&songs!=null){
			
			for( Song s:a){
				if(s!=null && paths.contains(s.path)){
					songs.remove(s);
					paths.remove(s.path);
				}
			}
			
			notifyListeners();
			
			// Empty collections are set to null, so the next addSongs starts a new selection and
			// resets closeOnAction.
			if(songs.isEmpty())
				songs=null;
			if(paths.isEmpty())
				paths=null;
			
		}
	}
	
	public static void clear(){
		if(paths!=null)
			paths.clear();
		if(songs!=null)
			songs.clear();
		paths=null;
		songs=null;
		notifyListeners();
	}
	
	/**
	 * Throws if nothing is selected or position is out of range.
	 */
	public static Song getSong(int position){
		return songs.get(position);
	}
	
	/**
	 * Returns the live list, which may be null. clear() empties it in place, so callers copy it
	 * first.
	 */
	public static ArrayList<Song> getSongs(){
		return songs;
	}

	public static int count(){
		return songs!=null?songs.size():0;
	}
	
	public static boolean hasSelection(){
		return count()!=0;
	}
	
	/**
	 * position must be a valid index into the selection.
	 */
	public static void removeAt(int position){
		if(hasSelection()){
			Song song=songs.remove(position);
			paths.remove( song.path);
			notifyListeners();
			// As in removeSongs, an emptied selection is set to null so the next one starts anew.
			if(songs.isEmpty()){
				songs=null;
				paths=null;
			}
		}
	}
	
	public static boolean containsPath(String path){
		// Returns false when nothing is selected, so the null paths set is never touched.
		return hasSelection()&&paths.contains(path);
	}

	private static void notifyListeners() {
		
		// The timestamp is updated even when there are no listeners.
		SongSelection.lastModified=System.currentTimeMillis();
		
		if(listeners!=null)
			for(SongSelectionPanel s:listeners){
				s.onSelectionChanged();
		}
	}

}
