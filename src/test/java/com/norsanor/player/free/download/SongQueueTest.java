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
	private static SongQueue queue(int size,int position)
	{
		ArrayList<Song> songs=new ArrayList<>();
		for(int i=0;i<size;i++) songs.add(new Song("/music/"+i+".mp3","Song "+i,"Album","Artist",180000,1));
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
		q.next(false);
		assertTrue(q.isAtLast(false));
	}

	@Test
	public void endOfQueueInShuffleOrderComesAfterEverySongOnce()
	{
		SongQueue q=queue(6,2);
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
		assertFalse(q.deleteIndices(new ArrayList<>(Arrays.asList(0,4))));
		assertEquals(3,q.songs.size());
		assertEquals("/music/2.mp3",q.songs.get(q.position).path);
		assertEquals(30000,q.progressMils);
		// removing the current song itself is reported and restarts from 0
		assertTrue(q.deleteIndices(new ArrayList<>(Arrays.asList(1))));
		assertEquals(Arrays.asList("/music/1.mp3","/music/3.mp3"),Arrays.asList(q.songs.get(0).path,q.songs.get(1).path));
		assertEquals(0,q.progressMils);
	}
}
