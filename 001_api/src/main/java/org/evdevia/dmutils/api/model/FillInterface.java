/*
 * Links an entity to an interface, first by code names and then by resolved Entity objects.
 * Callers set the resolved objects, presumably after looking up the names.
 */
package org.evdevia.dmutils.api.model;

public class FillInterface {
	private String entityCodeName;
	private String interfaceCodeName;
	
	/**
	 * Null until setEntity and setInterface are called; nothing here resolves the names itself.
	 */
	private Entity entity;
	private Entity interface_;

	public String getEntityCodeName() {
		return entityCodeName;
	}
	public void setEntityCodeName(String entityCodeName) {
		this.entityCodeName = entityCodeName;
	}
	public String getInterfaceCodeName() {
		return interfaceCodeName;
	}
	public void setInterfaceCodeName(String interfaceCodeName) {
		this.interfaceCodeName = interfaceCodeName;
	}
	public Entity getEntity() {
		return entity;
	}
	public void setEntity(Entity entity) {
		this.entity = entity;
	}
	public Entity getInterface() {
		return interface_;
	}
	public void setInterface(Entity interface_) {
		this.interface_ = interface_;
	}
}
