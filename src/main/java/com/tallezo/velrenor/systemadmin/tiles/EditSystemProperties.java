package com.tallezo.velrenor.systemadmin.tiles;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roleprivileges.IRolePrivilegesServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * A tile that retrieves the list of zones available from the system, and makes
 * them available to the jsp rendering the tile.
 */
public class EditSystemProperties extends ControllerSupport
{

    /**
     * This is the entry point for the rendering of the tile
     * 
     * @throws Exception
     */
    public void execute(
            ComponentContext componentContext,
            HttpServletRequest request,
            HttpServletResponse response,
            ServletContext servletContext
            ) throws Exception
    {
        componentContext.putAttribute("common_zones", this.getCommonZones());
        componentContext.putAttribute("zones", this.getAllZones());
        componentContext.putAttribute("roleList", this.getRoleList());
    }
    
    /**
     * Creates a List of Zone objects from the IDs supported on this 
     * system.
     * 
     * @return A list of Zone objects
     */
    private List<Zone> getAllZones()
    {
        // get default zones
        String[] zoneIds = TimeZone.getAvailableIDs();
        List<Zone> zones = new ArrayList<Zone>();
        for (int i=0; i < zoneIds.length; i++){
            zones.add(this.createZone(zoneIds[i]));
        }
        return zones;
    }
    

    /**
     * Creates a List of Zone objects from the IDs that are available as well-known
     * or commonly used zones
     * 
     * @return A list of Zone objects
     */
    private List<Zone> getCommonZones()
    {
        // get default zones as Zone objects
        List<Zone> zones = new ArrayList<Zone>();
        for (int i = 0; i < SystemConstants.VAL_COMMON_TIME_ZONES.length; i++){
            zones.add(this.createZone(SystemConstants.VAL_COMMON_TIME_ZONES[i]));
        }
        return zones;
    }

    /**
     * Returns a Zone from a given ID
     * 
     * @param zoneID The ID of the zone to create
     * @return A Zone given an ID
     */
    private Zone createZone(String zoneID)
    {
        Date today = new Date();
        
        TimeZone tz = TimeZone.getTimeZone(zoneID);
        String shortName = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT, Constants.getAppResourceLocale()); 
        String longName = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.LONG, Constants.getAppResourceLocale());

        int rawOffset = tz.getRawOffset();
        int hour = rawOffset / (60 * 60 * 1000); // Milliseconds per hour            
        int min = Math.abs(rawOffset / (60 * 1000)) % 60; // Milliseconds per minute

        String minutes = null;
        if (min == 0){
            minutes = "00";
        }
        else{
            minutes = Integer.toString(min);
        }
        
        String hours = null;
        if (hour < 0){
            // toString returns a negative sign for negative numbers
            hours = Integer.toString(hour);
        }
        else{
            hours = new StringBuilder("+").append(Integer.toString(hour)).toString();
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(shortName.trim()).append(" ");
        sb.append(longName.trim()).append(" ");
        sb.append(tz.getID()).append(" ");
        sb.append(" GMT ");
        sb.append(hours).append(":").append(minutes);
        
        return new Zone(this, sb.toString(), tz.getID());
    }
    
    public List<RolePrivilegesDTO> getRoleList()
    {
    	IRolePrivilegesServiceProvider service = ServiceFactory.rolePrivilegesService();
    	try {
			return service.findAllRecords();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to load role list", e);
		}
    }

}
