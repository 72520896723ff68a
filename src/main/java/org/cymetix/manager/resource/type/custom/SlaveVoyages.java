/*
 * Describes how each row of a voyage CSV file maps onto a Ship and its relationships, leaving the
 * reading itself to the CSV base class. Columns are named by letter. A field given a knownAs label
 * can be referred to by other fields through a RecordPosition.Field carrying the same string.
 * Dates from two columns feed the departure and arrival locations, and these in turn feed a
 * movement between them. Flag nation, captain, crew and cargo columns become relationships of the
 * ship.
 */
package org.cymetix.manager.resource.type.custom;

import java.util.List;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.technology.vehicle.Ship;

/**
 * Attaches the citation named SlaveVoyages to data read from this source.
 */
@DataSource.Cite("SlaveVoyages")
public class SlaveVoyages extends CSV {

    /**
     * Takes the source to read and passes it to the CSV base class unchanged.
     */
    public SlaveVoyages(Source s) {
        super(s);
    }


    @Override
    public DataLayout layout() {
        // The movement field names its two ends by the labels Departure location, Departure date,
        // Arrival location and Arrival date, so renaming a knownAs label breaks that link unless
        // the movement field is changed to match. It is set to assume 50 days when a date is
        // missing and to use at least 20 days. Each location field carries its own copy of the
        // same ignore and map phrases, which turn regional names into fixed coordinates, so a
        // change to one list must be repeated in the other. Crew and cargo are written as data
        // between their prefix and suffix, and skipped when blank.
        return new DataLayout(
                List.<DataLayout.Field>of(
                    // static, every record is a slave ship!
                    new DataLayout.TypeGlobalField(Ship.TYPE),

                    new DataLayout.NameField()
                            .useAsObjectName()
                            .allowAnonymousIfBlank("Ship")
                            .suffixIfNameExistsAndIsAnotherType(Ship.TYPE, ", 18th Century Ship")
                            .from(RecordPosition.Column.B)
                            .knownAs("Vessel name"),

                    new DataLayout.DateCustomFormatField()
                            .format("MM,dd,yyyy")
                            .from(RecordPosition.Column.O)
                            .knownAs("Departure date"),

                    new DataLayout.DateCustomFormatField()
                            .format("MM,dd,yyyy")
                            .from(RecordPosition.Column.Q)
                            .knownAs("Arrival date"),

                    new DataLayout.DateCustomFormatField()
                            .format("yyyy")
                            .from(RecordPosition.Column.M)
                            .knownAs("Year of arrival at port of disembarkation"),

                    new DataLayout.MovementField()
                            .defaultDaysIfDateIsMissing(50)
                            .minimumDays(20)
                            .startingAt(
                                new RecordPosition.Field("Departure location"),
                                new RecordPosition.Field("Departure date"))
                            .finishingAt(
                                new RecordPosition.Field("Arrival location"),
                                new RecordPosition.Field("Arrival date")),

                    new DataLayout.LocationByNameField()
                            .phraseToIgnore(", region unspecified")
                            .phraseToIgnore(", colony unspecified")
                            .phraseToIgnore(", port unspecified")
                            .phraseToIgnore(", place unspecified")
                            .phraseToMap("Africa", Coordinate.fromDecimalFormat("4.50", "3.22"))
                            .phraseToMap("Americas", Coordinate.fromDecimalFormat("23.63", "-42.99"))
                            .phraseToMap("Caribbean (colony unspecified)", Coordinate.fromDecimalFormat("17.14", "-76.34"))
                            .phraseToMap("West Central Africa and St. Helena", Coordinate.fromDecimalFormat("-15.28", "4.66"))
                            .phraseToMap("Costa da Mina", Coordinate.fromDecimalFormat("5.21", "-0.359"))
                            .phraseToMap("Sierra Leone estuary", Coordinate.fromDecimalFormat("8.487905", "-13.144704"))
                            .phraseToMap("Senegambia and offshore Atlantic", Coordinate.fromDecimalFormat("13.829302", "-17.411047"))
                            .phraseToMap("Bight of Biafra and Gulf of Guinea Islands", Coordinate.fromDecimalFormat("3.608752", "8.522679"))
                            .phraseToMap("Rio de Janeiro, Sao Paulo, Santa Catarina", Coordinate.fromDecimalFormat("-22.994784", "-43.142944"))
                            .phraseToMap("Spanish Circum-Caribbean,unspecified", Coordinate.fromDecimalFormat("17.14", "-76.34"))
                            .phraseToMap("Danish West Indies, colony unspecified", Coordinate.fromDecimalFormat("18.282918", "-64.947141"))
                            .phraseToMap("Gold Coast, Fr. definition", Coordinate.fromDecimalFormat("5.038459", "-0.803582"))
                            .phraseToMap("Windward Coast", Coordinate.fromDecimalFormat("5.042454", "-9.771187"))
                            .phraseToMap("Loango", Coordinate.fromDecimalFormat("-4.9098", "+11.5480"))
                            .phraseToMap("Congo North", Coordinate.fromDecimalFormat("-4.798248", "11.780992"))
                            .phraseToMap("Windward + Ivory + Gold + Benin", Coordinate.fromDecimalFormat("5.042454", "-9.771187"))
                            .usingDate(new RecordPosition.Field("Departure date"))
                            .from(RecordPosition.Column.H)
                            .knownAs("Departure location"),

                    new DataLayout.LocationByNameField()
                            .phraseToIgnore(", region unspecified")
                            .phraseToIgnore(", colony unspecified")
                            .phraseToIgnore(", port unspecified")
                            .phraseToIgnore(", place unspecified")
                            .phraseToMap("Africa", Coordinate.fromDecimalFormat("4.50", "3.22"))
                            .phraseToMap("Americas", Coordinate.fromDecimalFormat("23.63", "-42.99"))
                            .phraseToMap("Caribbean (colony unspecified)", Coordinate.fromDecimalFormat("17.14", "-76.34"))
                            .phraseToMap("West Central Africa and St. Helena", Coordinate.fromDecimalFormat("-15.28", "4.66"))
                            .phraseToMap("Costa da Mina", Coordinate.fromDecimalFormat("5.21", "-0.359"))
                            .phraseToMap("Sierra Leone estuary", Coordinate.fromDecimalFormat("8.487905", "-13.144704"))
                            .phraseToMap("Senegambia and offshore Atlantic", Coordinate.fromDecimalFormat("13.829302", "-17.411047"))
                            .phraseToMap("Bight of Biafra and Gulf of Guinea Islands", Coordinate.fromDecimalFormat("3.608752", "8.522679"))
                            .phraseToMap("Rio de Janeiro, Sao Paulo, Santa Catarina", Coordinate.fromDecimalFormat("-22.994784", "-43.142944"))
                            .phraseToMap("Spanish Circum-Caribbean,unspecified", Coordinate.fromDecimalFormat("17.14", "-76.34"))
                            .phraseToMap("Danish West Indies, colony unspecified", Coordinate.fromDecimalFormat("18.282918", "-64.947141"))
                            .phraseToMap("Gold Coast, Fr. definition", Coordinate.fromDecimalFormat("5.038459", "-0.803582"))
                            .phraseToMap("Windward Coast", Coordinate.fromDecimalFormat("5.042454", "-9.771187"))
                            .phraseToMap("Loango", Coordinate.fromDecimalFormat("-4.9098", "+11.5480"))
                            .phraseToMap("Congo North", Coordinate.fromDecimalFormat("-4.798248", "11.780992"))
                            .phraseToMap("Windward + Ivory + Gold + Benin", Coordinate.fromDecimalFormat("5.042454", "-9.771187"))
                            .usingDate(new RecordPosition.Field("Arrival date"))
                            .from(RecordPosition.Column.I)
                            .knownAs("Arrival location"),

                    // turn the "FlagNation" field into a Nation
                    new DataLayout.NameRelationshipField()
                        .relationship("FlagNation")
                        .verb(Proposal.Verb.IS)
                        .expectedType(Nation.TYPE)
                        .checkIfNameExists()
                        .from(RecordPosition.Column.F),

                    // the captain's name might be in LastName FirstName format. 
                    // we'd prefer they be in FirstName LastName format.
                    new DataLayout.NameRelationshipField()
                        .relationship("Captain")
                        .verb(Proposal.Verb.IS)
                        .expectedType(Person.TYPE)
                        .checkIfNameExists()
                        .reverseIfLastNameComesFirst()
                        .createIfNameDoesntExist()
                        .suffixIfNameExistsAndIsAnotherType(", 18th Century Ship Captain")
                        .from(RecordPosition.Column.R),

                    new DataLayout.RelationshipField()
                        .relationship("Crew")
                        .verb(Proposal.Verb.HAS)
                        .dataprefix("crew = ")
                        .datasuffix("people")
                        .skipIfBlank(true)
                        .from(RecordPosition.Column.S),

                    new DataLayout.RelationshipField()
                        .relationship("Cargo")
                        .verb(Proposal.Verb.HAS)
                        .dataprefix("cargo = ")
                        .datasuffix("enslaved people")
                        .skipIfBlank(true)
                        .from(RecordPosition.Column.K)));
    }
}
