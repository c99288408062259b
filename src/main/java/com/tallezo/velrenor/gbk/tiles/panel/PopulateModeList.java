/*
 * Gives the mode selection tile its options: proctored, unproctored and mastery, plus instruction
 * module when VelreNorSystemConfiguration.isOPENUW() is true.
 */
package com.tallezo.velrenor.gbk.tiles.panel;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import gateway.Assignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class PopulateModeList extends ControllerSupport
{

	public PopulateModeList( )
	{
		super( );
	}

	@Override
	public void execute( ComponentContext tileContext,
		HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext ) throws Exception
	{
		// Copying into an ArrayList makes the list growable, since Arrays.asList returns a
		// fixed-size list that would reject the add below.
		List< Assignment.Mode > modeList = new ArrayList< Assignment.Mode >( Arrays.asList(
			Assignment.Mode.PROCTORED, Assignment.Mode.UNPROCTORED, Assignment.Mode.MASTERY ) );
		if( VelreNorSystemConfiguration.isOPENUW( ) )
		{
			modeList.add( Assignment.Mode.INSTRUCTION_MODULE );
		}
		// The view receives an Object array, not the list.
		tileContext.putAttribute( "modeList", modeList.toArray( ) );
	}

}
