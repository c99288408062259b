/*
 * Acts as a Struts Tiles controller for the assignment frame, copying request attributes into the
 * tile context and building two menus. The request must carry the cgi_manage form, the
 * "button_commands" map of action id to label key and enabled flag, and for some items the form
 * action, page and test values. buildNavMenu runs before buildOtherMenu and removes "back" and an
 * enabled "goto" from the shared map, so those entries are not shown a second time. Integer values
 * are read from request attributes first, then from request parameters.
 */
package com.tallezo.velrenor.layout.tiles;

import com.tallezo.velrenor.gateway.struts.actionform.CGIManageActionForm;
import com.tallezo.velrenor.layout.bean.MenuItem;
import com.tallezo.velrenor.session.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * This class is used as a Struts Tiles Controller. It uses the information put
 * as request attributes to populate the tiles tags attribute bag. The
 * attributes are then used in the jsp.
 */

public class AssignmentFrameController extends Action implements Controller
{

	/**
	 * As a plain Struts action it does no work and only returns the mapping's input forward.
	 */
	public ActionForward execute( ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response )
	{

		return mapping.getInputForward( );
	}

	/**
	 * Expects a CGIManageActionForm under the "cgi_manage" request attribute; its content becomes
	 * the tile's "content".
	 */
	public void execute( ComponentContext tileContext,
		HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext ) throws Exception
	{

		CGIManageActionForm cgi_manage = (CGIManageActionForm)request
			.getAttribute( "cgi_manage" );

		// The crumb trail is set only when a crumbkey exists, while module_title is always set,
		// and may be null, from the attribute named "module title" with a space.
		if( request.getAttribute( "crumbkey" ) != null )
		{
			tileContext.putAttribute( "crumbtrail",
				request.getAttribute( "crumbkey" ) );
		}

		tileContext.putAttribute( "module_title",
			request.getAttribute( "module title" ) );

		tileContext.putAttribute( "content", cgi_manage.getContent( ) );
		buildMenus( tileContext, request );
	}

	private void buildMenus( ComponentContext tileContext,
		HttpServletRequest request )
	{
		// actionID -> { label key, enabled }
		@SuppressWarnings( "unchecked" )
		LinkedHashMap< String, Object[] > actions = (LinkedHashMap< String, Object[] >)request
			.getAttribute( "button_commands" );
		// Order matters: buildNavMenu removes entries from the same map that buildOtherMenu then
		// walks.
		tileContext.putAttribute( "navMenu", buildNavMenu( request, actions ) );
		tileContext.putAttribute( "otherMenu",
			buildOtherMenu( request, actions ) );
	}

	/**
	 * An action that is absent from the map counts as not enabled.
	 */
	private Boolean getActionEnabled( String actionKey,
		LinkedHashMap< String, Object[] > actions )
	{
		Object[] action = actions.get( actionKey );
		if( action != null )
		{
			return (Boolean)action[ 1 ];
		}
		return false;
	}

	/**
	 * Forward the call on to the execute method, printing the stack trace of
	 * any failure and passing it on as a ServletException.
	 */
	public void perform( ComponentContext tileContext,
		HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext ) throws ServletException, IOException
	{

		try
		{
			this.execute( tileContext, request, response, servletContext );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
			throw new ServletException( e );
		}
	}

	/**
	 * Walks the map in insertion order. "next" is skipped because the nav menu shows it, and
	 * "hint" gets the hint submenu instead of a plain button.
	 */
	private List< MenuItem > buildOtherMenu( HttpServletRequest request,
		LinkedHashMap< String, Object[] > actions )
	{

		List< MenuItem > menu = new ArrayList< MenuItem >( );
		for( String action : actions.keySet( ) )
		{
			if( action.equals( "next" ) )
			{
				continue;
			}
			if( action.equals( "hint" ) )
			{
				menu.add( buildHintMenu( request ) );
			}
			else
			{
				menu.add( buildGenericItem( action, actions, request ) );
			}
		}
		return menu;
	}

	/**
	 * Nav menu order is back, goto, then next. "next" stays in the map so getActionEnabled can
	 * still see it when styling other buttons.
	 */
	private List< MenuItem > buildNavMenu( HttpServletRequest request,
		LinkedHashMap< String, Object[] > actions )
	{

		List< MenuItem > menu = new ArrayList< MenuItem >( );
		if( actions.containsKey( "back" ) )
		{
			menu.add( buildGenericItem( "back", actions, request ) );
			actions.remove( "back" );
		}

		// Only an enabled "goto" becomes the page menu and is removed; a disabled one stays in the
		// map and so appears in the other menu as a generic item.
		if( actions.containsKey( "goto" ) && (Boolean)actions.get( "goto" )[ 1 ] )
		{
			menu.add( buildQuestionMenu( request ) );
			actions.remove( "goto" );
		}
		if( actions.containsKey( "next" ) )
		{
			menu.add( buildGenericItem( "next", actions, request ) );
		}

		return menu;
	}

	/**
	 * Each map value holds the label key at index 0 and the enabled flag at index 1.
	 */
	private MenuItem buildGenericItem( final String action,
		LinkedHashMap< String, Object[] > actions, HttpServletRequest request )
	{

		Object[] value = actions.get( action );
		final String key = (String)value[ 0 ];
		boolean disabled = !(Boolean)value[ 1 ];
		String action_link = new StringBuilder( "return doAction('" ).append( action )
			.append( "', null);" ).toString( );
		int currPage = getIntParameter( request, "currPage" );
		int testId = getIntParameter( request, "testId" );
		String formAction = (String)request.getAttribute( "form action" );

		String url = String.format(
			"modules/%s?currPage=%d&testId=%s&actionID=%s", formAction, currPage,
			testId, action );

		// One enabled button is marked primary: "next" if present, otherwise "grade" when next is
		// not enabled, otherwise "quit_save" when neither is. For example, with grade enabled and
		// no next entry, grade is primary.
		if( !disabled )
		{
			MenuItem output = new MenuItem( key, url, action_link, disabled );
			Boolean nextEnabled = getActionEnabled( "next", actions );
			Boolean gradeEnabled = getActionEnabled( "grade", actions );
			if( action.equals( "next" )
				|| ( !nextEnabled && action.equals( "grade" ) )
				|| ( !nextEnabled && !gradeEnabled && action
					.equals( "quit_save" ) ) )
			{
				output.setStyleClass( "btn-primary" );
			}
			return output;
		}
		else
		{
			// A disabled item carries only its label and gets no URL or click handler.
			return new MenuItem( key, disabled );
		}
	}

	/**
	 * Reads the value as a request attribute first, then as a request parameter. A missing or
	 * unparsable value makes parseInt throw NumberFormatException and falls through, ending at 0.
	 */
	private int getIntParameter( HttpServletRequest request, String name )
	{
		int value;
		try
		{
			value = Integer.parseInt( (String)request.getAttribute( name ) );
		}
		catch( NumberFormatException ex )
		{
			try
			{
				value = Integer.parseInt( request.getParameter( name ) );
			}
			catch( NumberFormatException ex2 )
			{
				value = 0;
			}
		}

		return value;
	}

	/**
	 * One sub-item per page description, with zero-based page numbers; the current page is
	 * disabled. With currPage 2, the third item is disabled.
	 */
	@SuppressWarnings( "unchecked" )
	private MenuItem buildQuestionMenu( HttpServletRequest request )
	{

		MenuItem menu = new MenuItem( "MenuItem.actions.assignment.goto", false );
		List< String > pageDescription = (List< String >)request
			.getAttribute( "pageDescription" );
		int currPage = getIntParameter( request, "currPage" );

		for( int i = 0; i < pageDescription.size( ); i++ )
		{
			menu.addSubItem( getQuestionPageMenu( i, pageDescription.get( i ),
				currPage == i, request ) );
		}
		return menu;
	}

	private MenuItem getQuestionPageMenu( int pageNum, String description,
		boolean disabled, HttpServletRequest request )
	{
		int testId = getIntParameter( request, "testId" );
		String formAction = (String)request.getAttribute( "form action" );
		// The class id comes from the session Context.
		long classId = getContext( request ).getCid( );
		return getQuestionPageMenu( formAction, testId, classId, pageNum,
			description, disabled );
	}

	/**
	 * Builds a jump-to-page item whose link calls gotoPage with the page number and whose URL
	 * carries the test, page and class ids.
	 */
	public static MenuItem getQuestionPageMenu( String formAction, long testId,
		long classId, int pageNum, String description, boolean disabled )
	{
		String action_link = String.format( "javascript:gotoPage(%d);return false;",
			pageNum );

		String url = String
			.format(
				"modules/%s?testId=%d&actionID=goto&goto=%d&cid=%d", formAction, //action page
				testId,
				// test id
				pageNum,
				classId );
		// course id
		MenuItem output = new MenuItem( description, url, action_link, false );
		// Marks the description as final text, as the hint items below are marked, unlike the
		// label keys used elsewhere.
		output.setFinalText( true );
		output.setDisabled( disabled );
		return output;
	}

	/**
	 * Builds the hint menu item, disabled when there is no hint description. Its sub-items are
	 * the hints that the description lists ("Hint 1","Hint 2 [Seen]", tutorial.Action), each
	 * running the action hint1, hint2, ...
	 */
	private MenuItem buildHintMenu( HttpServletRequest request )
	{
		Object hintDescription = request.getAttribute( "hintDescription" );
		boolean disabled = hintDescription == null
			|| ( (String)hintDescription ).length( ) == 0;
		MenuItem menu = new MenuItem( "MenuItem.actions.assignment.hint", disabled );
		if( !disabled )
		{
			String formAction = (String)request.getAttribute( "form action" );
			// Each double-quoted substring becomes one sub-item, with the quotes dropped. Items
			// are numbered from 1 in order of appearance, so the second quoted text runs the hint2
			// action.
			Matcher hint = Pattern.compile( "\"([^\"]*)\"" ).matcher( (String)hintDescription );
			for( int i = 1; hint.find( ); i++ )
			{
				MenuItem item = new MenuItem( hint.group( 1 ), String.format(
					"modules/%s?testId=%d&actionID=hint%d", formAction,
					getIntParameter( request, "testId" ), i ), "return doAction('hint" + i
					+ "', null);", false );
				item.setFinalText( true );
				menu.addSubItem( item );
			}
		}
		return menu;
	}

	/**
	 * getSession(true) creates a session when none exists before the Context is read from it.
	 */
	protected static Context getContext( HttpServletRequest request )
	{
		HttpSession session = request.getSession( true );
		if( session == null )
		{
			return null;
		}
		return Context.getContext( session );
	}
}
