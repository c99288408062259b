/*
 * Links one user to one class with a role, plus an external role name and a dropped flag. The
 * user, class and role objects are never null: each starts as a new empty instance, and each
 * setter swaps a null argument for a new one. The id setters write the id onto whichever object is
 * held at that moment. The object getters pass the held object through BaseDTO.getObject and keep
 * the result, while the id getters read the held object's id directly.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.io.Serializable;

public class UserRolesInClassesDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private UserDTO userDTO = new UserDTO();
	private ClassDTO classDTO = new ClassDTO();
	private RolePrivilegesDTO rolePrivilegesDTO = new RolePrivilegesDTO();
	
	private String externalRole;
	private boolean dropped;
	
	public ClassDTO getClassDTO()
	{
	  classDTO = (ClassDTO)BaseDTO.getObject( classDTO );
	  return classDTO;
	}
	public long getClassId() 
	{
	  return classDTO.getId();
	}
	public long getId() {
		return id;
	}
	public RolePrivilegesDTO getRoleDTO()
	{
	  // Same result as getRolePrivilegesDTO.
	  return getRolePrivilegesDTO(); 
	}
	public long getRoleId()
	{
	  // Same result as getRolePrivilegesId.
	  return getRolePrivilegesId();
	}
	public RolePrivilegesDTO getRolePrivilegesDTO()
	{
	  rolePrivilegesDTO = (RolePrivilegesDTO)BaseDTO.getObject( rolePrivilegesDTO );
	  return rolePrivilegesDTO;
	}
	public long getRolePrivilegesId()
	{
	  return rolePrivilegesDTO.getId();
	}
	public UserDTO getUserDTO()
	{
	  userDTO = (UserDTO)BaseDTO.getObject( userDTO );
	  return userDTO;
	}
	public long getUserId() 
	{
	  return userDTO.getId();
	}
	
	public void setClassDTO (ClassDTO classDTO)
	{
	  this.classDTO = ( classDTO == null ? new ClassDTO() : classDTO );
	}
	public void setClassId( long classId )
	{
	  // Changes only the id on the class object currently held, so calling setClassDTO afterward
	  // replaces that id.
	  classDTO.setObjectId( classId );
	}
	public void setId(long id) 
	{
		this.id = id;
	}
	public void setRoleId( long roleId )
	{
	  setRolePrivilegesId( roleId );
	}
	public void setRolePrivilegesId( long rolePrivilegesId )
	{
	  rolePrivilegesDTO.setObjectId( rolePrivilegesId ); 
	}
	public void setUserDTO(UserDTO user)
	{
	  userDTO = ( user == null ? new UserDTO() : user );
	}
	public void setUserId( long userId )
	{
	  userDTO.setObjectId( userId );
	}
	
	public String getExternalRole() {
		return externalRole;
	}
	public void setExternalRole(String externalRole) {
		this.externalRole = externalRole;
	}
	public boolean isDropped() {
		return dropped;
	}
	public void setDropped(boolean dropped) {
		this.dropped = dropped;
	}

}
