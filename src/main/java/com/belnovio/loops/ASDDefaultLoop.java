package com.belnovio.loops;

import android.content.Context;

import com.belnovio.jniglue.PlayerModel;

import java.util.ArrayList;

//using standard loop database
public class ASDDefaultLoop
{
	private static String loopOnName = "Loop On";
	private static String loopOffName = "Loop Off";

	private PlayerModel m_playerModel;
	private String m_pathToFile;
	private ASDLoopDataSource datasource;
	
	public ASDDefaultLoop(Context context, PlayerModel playerModel)
	{
		m_playerModel = playerModel;
		// The suffix keeps the default loop's rows apart from any loops stored under the file's
		// own path.
		m_pathToFile = m_playerModel.GetPathAsString();
		m_pathToFile += "_Default_LOOP";
		datasource = new ASDLoopDataSource(context, m_pathToFile);
	}
	
	//only one default
	public void Get()
	{
		datasource.open();
		
		ArrayList<ASDLoop> loops = datasource.getAllLoops();

		if( !loops.isEmpty() )
		{
			ASDLoop loop = loops.get(0);
			
			m_playerModel.SetStartPosition((float)loop.getStart());
			m_playerModel.SetEndPosition((float)loop.getEnd());
			m_playerModel.SetTimeStretch((float)loop.getStretch());
			m_playerModel.SetPitch((float)loop.getPitch());
			m_playerModel.SetMix( (float)loop.getMix() );

			//for a default loop, we set the loop on/off based on the loop state entered here
			//so that future files play correctly looped or not
			if (loop.getName().compareTo(loopOnName) == 0) 
			{
				m_playerModel.SetLoopOn(true);
				// Playback jumps to the loop start so the first pass begins inside the loop.
				m_playerModel.SetCurrentPosition((float)loop.getStart());
			}
			else
				m_playerModel.SetLoopOn(false);
		}
		// Runs even when no row exists, so every open is matched by a close.
		datasource.close();
	}

	//in this case, only keep one
	public void Set()
	{
		datasource.open();
	
		ArrayList<ASDLoop> loops = datasource.getAllLoops();

		//remove any existing ones
		if( !loops.isEmpty() )
			datasource.deleteLoop(loops.get(0));
		
		String name = m_playerModel.GetLoopOn() ? new String(loopOnName) : new String(loopOffName);
		
		datasource.createAndInsertLoop(m_pathToFile, name, 
				m_playerModel.GetStartPosition(), 
				m_playerModel.GetEndPosition(),
				m_playerModel.GetTimeStretch(),
				m_playerModel.GetPitch(),
				m_playerModel.GetMix() );
		
		datasource.close();
	}
}
