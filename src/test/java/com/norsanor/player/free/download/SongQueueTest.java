/*
 * Plain JUnit checks, without Robolectric, of SongQueue and the queue classes SongQueue2,
 * SongQueue3, SongItemQueue and SongItemQueue2. They cover where a queue starts and ends in list
 * and in shuffle order, and how removal by index or by song keeps the current song and its
 * progress. They also check that removal leaves the removed objects as they were, and that an
 * emptied queue takes new songs with the current index at 0.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SongQueueTest
{
	/**
	 * Builds a queue named "Q" of size songs made by song(i), with the given position as the
	 * current one.
	 */
	private static SongQueue queue(int size,int position)
	{
		ArrayList<Song> songs=new ArrayList<>();
		for(int i=0;i<size;i++) songs.add(song(i));
		return new SongQueue(songs,position,"Q");
	}

	@Test
	public void endOfQueueInListOrder()
	{
		SongQueue q=queue(3,0);
		assertTrue(q.isAtFirst(false));
		assertFalse(q.isAtLast(false));
		q.next(false);
		assertFalse(q.isAtFirst(false));
		assertFalse(q.isAtLast(false));
		// With three songs, two next calls move from position 0 to 2, which is the last.
		q.next(false);
		assertTrue(q.isAtLast(false));
	}

	@Test
	public void endOfQueueInShuffleOrderComesAfterEverySongOnce()
	{
		SongQueue q=queue(6,2);
		// goToFirst(true) jumps to the start of the shuffle order whatever position 2 was; the
		// loop adds each new position to a set, so a repeat fails at once and six distinct
		// positions show each song came exactly once.
		q.goToFirst(true);
		assertTrue(q.isAtFirst(true));
		HashSet<Integer> played=new HashSet<>();
		played.add(q.position);
		while(!q.isAtLast(true))
		{
			q.next(true);
			assertTrue(played.add(q.position));
		}
		assertEquals(6,played.size());
		assertFalse(q.isAtFirst(true));
	}

	@Test
	public void removingSongsAroundTheCurrentOneKeepsItCurrent()
	{
		SongQueue q=queue(5,2);
		q.progressMils=30000;
		// Indices 0 and 4 lie on either side of position 2, so false is returned and /music/2.mp3
		// stays current with its 30000 progress.
		assertFalse(q.deleteIndices(new ArrayList<>(Arrays.asList(0,4))));
		assertEquals(3,q.songs.size());
		assertEquals("/music/2.mp3",q.songs.get(q.position).path);
		assertEquals(30000,q.progressMils);
		// removing the current song itself is reported and restarts from 0
		assertTrue(q.deleteIndices(new ArrayList<>(Arrays.asList(1))));
		assertEquals(Arrays.asList("/music/1.mp3","/music/3.mp3"),Arrays.asList(q.songs.get(0).path,q.songs.get(1).path));
		assertEquals(0,q.progressMils);
		// a selection that holds every song left and one more empties the queue without a throw
		assertTrue(q.removeSongs(new ArrayList<>(Arrays.asList(q.songs.get(0),q.songs.get(1),new Song("/music/9.mp3","9",null,null,0,0)))));
		assertTrue(q.isEmpty());
	}

	@Test
	public void removingByIndexLeavesTheRemovedSongObjectsAsTheyAre()
	{
		SongQueue q=queue(3,0);
		Song s=q.songs.get(1);
		q.deleteIndices(new ArrayList<>(Arrays.asList(1)));
		assertEquals("/music/1.mp3",s.path);

		ArrayList<Song> songs=new ArrayList<>(Arrays.asList(song(0),song(1),song(0)));
		// One list feeds both SongQueue2 and SongQueue3; afterwards the caller's list still reads
		// /music/0.mp3 and /music/1.mp3 in its first two entries.
		new SongQueue2(songs,0,"Q").removeIndices(new ArrayList<>(Arrays.asList(0)));
		new SongQueue3(songs,0,"Q").removeAt(new ArrayList<>(Arrays.asList(1)));
		assertEquals(Arrays.asList("/music/0.mp3","/music/1.mp3"),Arrays.asList(songs.get(0).path,songs.get(1).path));
		SongItem item=new SongItem("/music/0.mp3","0",null,null,0,0);
		SongItemQueue items=new SongItemQueue(new ArrayList<>(Arrays.asList(item,new SongItem("/music/1.mp3","1",null,null,0,0),item)),0,"Q");
		items.removeIndices(new ArrayList<>(Arrays.asList(0)));
		assertEquals("/music/0.mp3",item.path);
		// only the entry at the index goes, not other entries of the same object
		assertEquals(2,items.songs.size());
		SongRecord record=new SongRecord("/music/0.mp3","0",null,null,0,0);
		new SongItemQueue2(new ArrayList<>(Arrays.asList(record)),0,"Q").removeAt(new ArrayList<>(Arrays.asList(0)));
		assertEquals("/music/0.mp3",record.path);
	}

	@Test
	public void anEmptiedQueueTakesSeveralNewSongs()
	{
		SongQueue2 songs=new SongQueue2(new ArrayList<>(Arrays.asList(song(0))),0,"Q");
		// A new song(0) instance with the same values is passed, not the object that was queued.
		songs.removeSong(song(0));
		songs.addSongs(new ArrayList<>(Arrays.asList(song(1),song(2))),false);
		assertEquals(0,songs.currentIndex);
		SongQueue3 songs3=new SongQueue3(new ArrayList<>(Arrays.asList(song(0))),0,"Q");
		songs3.removeSong(song(0));
		songs3.addSongs(new ArrayList<>(Arrays.asList(song(1),song(2))),false);
		assertEquals(0,songs3.index);
		SongItemQueue items=new SongItemQueue(new ArrayList<>(Arrays.asList(new SongItem("a",null,null,null,0,0))),0,"Q");
		items.removeSong(new SongItem("a",null,null,null,0,0));
		items.addSongs(new ArrayList<>(Arrays.asList(new SongItem("b",null,null,null,0,0),new SongItem("c",null,null,null,0,0))),false);
		assertEquals(0,items.currentIndex);
		SongItemQueue2 records=new SongItemQueue2(new ArrayList<>(Arrays.asList(new SongRecord("a",null,null,null,0,0))),0,"Q");
		records.removeSong(new SongRecord("a",null,null,null,0,0));
		records.addSongs(new ArrayList<>(Arrays.asList(new SongRecord("b",null,null,null,0,0),new SongRecord("c",null,null,null,0,0))),false);
		assertEquals(0,records.index);
	}

	private static Song song(int i)
	{
		return new Song("/music/"+i+".mp3","Song "+i,"Album","Artist",180000,1);
	}
}
