/*
 * Parses parser-model.xml and checks the resolved model. It checks db names and types, and that
 * cross references point to the very objects in the model (assertSame): foreign keys, base entity,
 * index attributes, join conditions, interface attributes and join DTO locations. The last test
 * feeds small inline specs that must each throw ParseException, so it also shows that parse errors
 * are not wrapped.
 */
package org.evdevia.dmutils.impl.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.junit.jupiter.api.Test;

public class DmGenInputParserTest {

	/**
	 * Encodes the spec as UTF-8 so the parser reads the same characters the string holds.
	 */
	private static DataModel parse(String xml) {
		return new DmGenInputParser().parseDataModel(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parsesAndResolvesTheModel() {
		DataModel dataModel = new DmGenInputParser().parseDataModel(getClass().getResourceAsStream("/parser-model.xml"));
		Entity person = dataModel.getEntityByCodeName("Person");
		Entity country = dataModel.getEntityByCodeName("Country");

		assertEquals("person", person.getDBName());
		assertEquals("T_COUNTRY", country.getDBName());
		Attribute firstName = person.getAttributeByCodeName("firstName");
		Attribute age = person.getAttributeByCodeName("age");
		// first_name derived from firstName shows the camel-case to underscore mapping for db
		// names.
		assertEquals("first_name", firstName.getDBName());
		assertEquals(Types.VARCHAR, firstName.getDBType());
		assertEquals(Types.INTEGER, age.getDBType());

		Attribute homeCountry = person.getAttributeByCodeName("homeCountry");
		// assertSame rather than assertEquals: resolution must reuse the model's own Entity
		// object, not a copy.
		assertSame(country, homeCountry.getForeignKeyEntity());
		// homeCountry has no type of its own; BIGINT comes from Country's primary key through the
		// foreign key branch of getDBType.
		assertEquals(Types.BIGINT, homeCountry.getDBType());
		assertSame(dataModel.getEntityByCodeName("BaseEntity"), person.getBaseEntity());
		assertEquals("id", person.getPrimaryKeyAttribute().getCodeName());
		assertEquals(List.of(country.getAttributeByCodeName("isoCode")), country.getImpExpKey());
		// Index attributes are resolved in the order they are listed: firstName, then age.
		assertEquals(List.of(firstName, age), person.getAllIndices().get(0).getAttributes());

		Join join = person.getDAO().getJoins().get(0);
		assertSame(homeCountry, join.getJoinConditions().get(0).getForeignKeyAttribute());
		assertSame(country.getAttributeByCodeName("isoCode"), join.getValueConditions().get(0).getAttribute());
		assertEquals("iso", join.getValueConditions().get(0).getJoinParameter().getName());
		assertSame(age, join.getConstConditions().get(0).getAttribute());
		// The join DTO's fill method is placed on the Person entity object itself.
		assertSame(person, dataModel.getJoinDtoByName("PersonWithCountry").getFillMethodLocation());
		assertSame(person, person.getDAO().getGetReferringInstances().get(0).getEntityCodeNameToEntity().get("Person"));

		Attribute interfaceAttribute = dataModel.getEntityByCodeName("Named").getAttributeByCodeName("firstName");
		assertEquals(List.of(interfaceAttribute), firstName.getImplementedInterfaceAttributes());
	}

	@Test
	public void keepsInterfacesAndTypesOfTheModel() {
		DataModel dataModel = new DmGenInputParser().parseDataModel(getClass().getResourceAsStream("/parser-model.xml"));
		Entity person = dataModel.getEntityByCodeName("Person");

		assertEquals(Types.DOUBLE, person.getAttributeByCodeName("lastSeen").getDBType());
		// A nested generic type is kept whole as written, through the toString of the original
		// code type.
		assertEquals("Map<String, Map<String, Long>>", person.getAttributeByCodeName("tags").getOriginalCodeType().toString());
		Attribute key = dataModel.getEntityByCodeName("HasKey").getAttributeByCodeName("key");
		// id is found through base entity lookup, and its implemented interface attribute is the
		// key attribute of HasKey.
		assertEquals(List.of(key), person.getAttributeByCodeNameIncludingBaseEntities("id").getImplementedInterfaceAttributes());

		JoinDto personWithCountry = dataModel.getJoinDtoByName("PersonWithCountry");
		JoinDtoEntity country = personWithCountry.getJoinDtoEntityByLocalCodeName("country");
		Attribute isoCode = dataModel.getEntityByCodeName("Country").getAttributeByCodeName("isoCode");
		// Entries compare by equals on both key and value, so this checks the pair of join DTO
		// entity and resolved Country attribute.
		assertTrue(personWithCountry.getAllAttributesImplementingInterface(dataModel.getJoinDtoByName("Both"))
				.contains(Map.entry(country, isoCode)));
	}

	@Test
	public void rejectsWrongSpecs() {
		// Reusing this primary key in most specs leaves each of those specs with a single error.
		String id = "<Attribute name=\"id\" type=\"Long\" primaryKey=\"true\"/>";
		// The third argument is JUnit's failure message, not the expected exception text.
		assertThrows(ParseException.class, () -> parse("<DataModel><Entity name=\"A\">" + id
				+ "<Attribute name=\"b\" foreignKeyTo=\"B\"/></Entity></DataModel>"), "unknown foreign entity");
		assertThrows(ParseException.class, () -> parse("<DataModel><Entity name=\"A\">"
				+ "<Attribute name=\"x\" type=\"String\"/></Entity></DataModel>"), "no primary key");
		assertThrows(ParseException.class, () -> parse("<DataModel><Entity name=\"A\">" + id
				+ "<Column name=\"x\"/></Entity></DataModel>"), "unknown node");
		assertThrows(ParseException.class, () -> parse("<DataModel><Entity name=\"A\" colour=\"red\">" + id
				+ "</Entity></DataModel>"), "unknown attribute");
		assertThrows(ParseException.class, () -> parse("<DataModel><Entity name=\"A\">" + id
				+ "<Attribute name=\"x\" type=\"String\" nullable=\"yes\"/></Entity></DataModel>"), "boolean");
		// B extends the abstract entity A and declares x again; only this case checks the
		// exception message.
		ParseException redefined = assertThrows(ParseException.class, () -> parse("<DataModel>"
				+ "<Entity name=\"A\" abstract=\"true\">" + id + "<Attribute name=\"x\" type=\"String\"/></Entity>"
				+ "<Entity name=\"B\" base=\"A\"><Attribute name=\"x\" type=\"String\"/></Entity></DataModel>"));
		assertTrue(redefined.getMessage().contains("redefined"));
	}
}
