/*
 * Describes one named join and the JoinDto it targets, given by name and later as a resolved
 * object. Parameters and three kinds of conditions are gathered in separate lists.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

public class Join {
	private String joinDtoName;
	/**
	 * Null until setJoinDto is called; setJoinDtoName alone does not fill it.
	 */
	private JoinDto joinDto;
	
	private String name;
	/**
	 * The lists start empty and are only appended to, so they keep insertion order and accept
	 * duplicates.
	 */
	private List<JoinParameter> joinParameters = new ArrayList<JoinParameter>();
	private List<JoinCondition> joinConditions = new ArrayList<JoinCondition>();
	private List<ValueCondition> valueConditions = new ArrayList<ValueCondition>();
	private List<ConstCondition> constConditions = new ArrayList<ConstCondition>();
	
	public String getJoinDtoName() {
		return joinDtoName;
	}
	public void setJoinDtoName(String joinDtoName) {
		this.joinDtoName = joinDtoName;
	}
	public JoinDto getJoinDto() {
		return joinDto;
	}
	public void setJoinDto(JoinDto joinDto) {
		this.joinDto = joinDto;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void addJoinParameter(JoinParameter joinParameter) {
		joinParameters.add(joinParameter);
	}
	public List<JoinParameter> getJoinParameters() {
		// Returns the internal list itself; changes made through it alter this join.
		return joinParameters;
	}
	
	public void addJoinCondition(JoinCondition joinCondition) {
		joinConditions.add(joinCondition);
	}
	public List<JoinCondition> getJoinConditions() {
		return joinConditions;
	}

	public void addValueCondition(ValueCondition valueCondition) {
		valueConditions.add(valueCondition);
	}
	public List<ValueCondition> getValueConditions() {
		return valueConditions;
	}
	
	public void addConstCondition(ConstCondition constCondition) {
		constConditions.add(constCondition);
	}
	public List<ConstCondition> getConstConditions() {
		// Like the other getters, this returns the live list rather than a copy.
		return constConditions;
	}
}
