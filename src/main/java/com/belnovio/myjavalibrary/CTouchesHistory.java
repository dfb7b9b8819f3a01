package com.belnovio.myjavalibrary;

//used for calculating throw / rotation ending velocity,
//so only needs to store as many as required to get a full rotation
//otherwise it can forget and let the rotation go on
public class CTouchesHistory {

	public static class EVENT {
		public long time;
		public float value; //e.g. could be angle or horizontal position
		public float xPos;
	};

	/**
	 * Ring buffer of preallocated events; push copies fields in, so callers may reuse their EVENT.
	 */
	private CTouchesHistory.EVENT[] pEvents;
	private int mMaxSize; 	//max number of items to store
							// don't need more than we need to handle a full revolution
							// which at high speed could be quite small compared to
							// how many values the user sends to us (screen could refresh at
							// 60 fps! - we could cut out a lot of this by only reacting
							// to changes, e.g. when user's finger changes angle a certain amount.
	private int mHead;
	private int mCurSize;
	/**
	 * The first push after any pop clears the whole history, so pops drain a snapshot rather than
	 * interleave with pushes.
	 */
	private boolean mbHasBeenPoped;
	public CTouchesHistory( int s )
	{
		mMaxSize = s;
		// -1 so the first push lands in slot 0.
		mHead = -1;
		mCurSize = 0;
		mbHasBeenPoped = false;
		// A size of 0 makes push throw, since slot 0 would not exist.
		pEvents = new CTouchesHistory.EVENT[mMaxSize] ;
		for (int i=0;i<mMaxSize;i++)
			pEvents[i] = new EVENT();
	}

	public void reset()
	{
		mHead = -1;
		mCurSize = 0;
		mbHasBeenPoped = false;
	}

	//enqueue just overwrites the next oldest entry
	void push(EVENT e)
	{
		if( mbHasBeenPoped )
		{
			mbHasBeenPoped = false;
			reset();
		}

		mHead++;
		mCurSize++;
		if( mHead >= mMaxSize ) //hit max, loop back to start
			mHead = 0;
		if( mCurSize > mMaxSize ) //can't be any larger!
			mCurSize = mMaxSize;
		pEvents[mHead].time = e.time;
		pEvents[mHead].value = e.value;
		pEvents[mHead].xPos = e.xPos;
	}
	
	CTouchesHistory.EVENT pop()
	{
		mbHasBeenPoped = true;
		// Only checked with assertions enabled; otherwise popping when empty drives mCurSize
		// negative.
		assert( mCurSize > 0 );
		// Returns the stored object itself, which a later push overwrites.
		CTouchesHistory.EVENT e = pEvents[mHead];
		
		mHead--;
		mCurSize--;
		// Walks backward, so events come out newest first.
		if (mHead<0)
			mHead = mMaxSize - 1;

		return e;
	}
	
	public boolean empty()
	{
		return mCurSize == 0;
	}
	
	public long size()
	{
		return mCurSize;
	}
};
