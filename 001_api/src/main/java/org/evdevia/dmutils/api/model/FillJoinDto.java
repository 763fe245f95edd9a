/*
 * Pairs a JoinDto with a list of other JoinDto objects, first by code names and then as resolved
 * objects.
 */
package org.evdevia.dmutils.api.model;

import java.util.List;

public class FillJoinDto {
	private String dtoCodeName;
	private JoinDto dto;
	
	/**
	 * Nothing here keeps interfaceCodeNames and interfaces the same length or order; the caller
	 * that resolves names to objects must do so.
	 */
	private List<String> interfaceCodeNames;
	private List<JoinDto> interfaces;
	
	public String getDtoCodeName() {
		return dtoCodeName;
	}
	public void setDtoCodeName(String dtoCodeName) {
		this.dtoCodeName = dtoCodeName;
	}
	public JoinDto getDto() {
		return dto;
	}
	public void setDto(JoinDto dto) {
		this.dto = dto;
	}
	public List<String> getInterfaceCodeNames() {
		return interfaceCodeNames;
	}
	public void setInterfaceCodeNames(List<String> interfaceCodeNames) {
		this.interfaceCodeNames = interfaceCodeNames;
	}
	public List<JoinDto> getInterfaces() {
		return interfaces;
	}
	public void setInterfaces(List<JoinDto> interfaces) {
		this.interfaces = interfaces;
	}
}
