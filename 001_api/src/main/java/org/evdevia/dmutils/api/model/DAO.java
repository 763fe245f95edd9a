/*
 * Holds the DAO settings of one entity: an abstract flag and five lists, each filled only by its
 * add method. Nothing checks for null or for duplicates, so an item added twice appears twice and
 * generation sees both.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The DAO of one entity. Each list starts empty, keeps the order items were added, and is
 * returned live.
 */
public class DAO {
	/**
	 * False unless setAbstract(true) is called.
	 */
	private boolean daoIsAbstract = false;
	private List<FillJoinDto> fillDtos = new ArrayList<FillJoinDto>();
	private List<FillInterface> fillInterfaces = new ArrayList<FillInterface>();
	private List<Join> joins = new ArrayList<Join>();
	private List<DeleteByAttributes> deleteByAttributes = new ArrayList<DeleteByAttributes>();
	private List<GetReferringInstances> getReferringInstances = new ArrayList<GetReferringInstances>();
	
	public void setAbstract(boolean isAbstract) {
		this.daoIsAbstract = isAbstract;
	}
	public boolean isAbstract() {
		return daoIsAbstract;
	}
	
	/**
	 * Appends without copying; the caller's object is stored and can still be changed afterwards.
	 */
	public void addFillDto(FillJoinDto fillDto) {
		fillDtos.add(fillDto);
	}
	public List<FillJoinDto> getFillDtos() {
		return fillDtos;
	}
	
	public void addFillInterface(FillInterface fillInterface) {
		fillInterfaces.add(fillInterface);
	}
	public List<FillInterface> getFillInterfaces() {
		return fillInterfaces;
	}
	
	public void addJoin(Join join) {
		joins.add(join);
	}
	public List<Join> getJoins() {
		return joins;
	}
	
	public void addDeleteByAttributes(DeleteByAttributes deleteByAttributes) {
		this.deleteByAttributes.add(deleteByAttributes);
	}
	public List<DeleteByAttributes> getDeleteByAttributes() {
		return deleteByAttributes;
	}
	
	public void addGetReferringInstances(GetReferringInstances getReferringInstances) {
		this.getReferringInstances.add(getReferringInstances);
	}
	public List<GetReferringInstances> getGetReferringInstances() {
		return getReferringInstances;
	}
}
