/*
 * Chooses the date at which a person's body model should show them as an adult, using their
 * factoids. select keeps dated, non-voided factoids whose object matches one of the names. From
 * these it takes the latest birth year, the earliest death year and the activity factoids dated
 * before death. It then tries, in order, an activity near age 40, birth plus 40 capped before
 * death, the middle activity, and ten years before death. Years are compared on an astronomical
 * scale, where 1 BC is 0, and yearDate converts them back.
 */
package org.cymetix.manager.resource.analysis;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;

/** Estimates an adult body-model date from a person's biographical factoids. */
final class PersonModelDate {

  record Selection(CalendarDate date, String note) {}

  static Selection select(List<Factoid> input, Set<String> names) throws IOException {
    var normalizedNames = names.stream().map(PersonModelDate::normalize).toList();
    var facts = input.stream()
        .filter(f -> !f.isVoided)
        .filter(f -> f.object != null && f.date != null)
        .filter(f -> f.date.getYear() != 0)
        .filter(f -> f.date != CalendarDate.NOW)
        .filter(f -> f.content != null)
        .filter(f -> normalizedNames.contains(normalize(f.object.toString())))
        .toList();
    // With several birth factoids the latest year wins; for death, the earliest wins.
    var birth = facts.stream()
        .filter(f -> content(f).matches("^(?:\\[family\\]\\s*)?(?:birth|born)\\b.*"))
        .map(f -> astronomical(f.date.getYear()))
        .max(Integer::compare).orElse(null);
    var death = facts.stream()
        .filter(f -> content(f).matches("^(?:\\[family\\]\\s*)?(?:death|died)\\b.*"))
        .map(f -> astronomical(f.date.getYear()))
        .min(Integer::compare).orElse(null);
    // Activities are employment-tagged factoids, marriages, or factoids opening with one of the
    // listed verbs, kept only before death and sorted by year.
    var activities = facts.stream()
        .filter(f -> content(f).matches("^(?:\\[employment\\].*|(?:\\[family\\]\\s*)?marriage\\b.*|"
            + "(?:wrote|published|commanded|fought|founded|elected|appointed)\\b.*)"))
        .filter(f -> death == null || astronomical(f.date.getYear()) < death)
        .sorted(Comparator.comparingInt(f -> astronomical(f.date.getYear())))
        .toList();

    if(birth != null) {
      int target = birth + 40;
      // Only activities between ages 30 and 50 count, and the one nearest age 40 is taken.
      var adultActivity = activities.stream()
          .filter(f -> astronomical(f.date.getYear()) >= birth + 30)
          .filter(f -> astronomical(f.date.getYear()) <= birth + 50)
          .min(Comparator.comparingInt(f -> Math.abs(astronomical(f.date.getYear()) - target)));
      if(adultActivity.isPresent()) {
        return new Selection(adultActivity.get().date,
            "Adult model date selected from recorded activity at approximately age "
                + (astronomical(adultActivity.get().date.getYear()) - birth) + ".");
      }
      // Example: birth 100 and death 130 give target 140, capped to 129 at age 29; birth 100 and
      // death 110 give 109, below 118, so it throws.
      int year = death == null ? target : Math.min(target, death - 1);
      if(year < birth + 18) {
        throw new IOException("The recorded lifespan does not support an adult body model.");
      }
      return new Selection(yearDate(year), "Adult model date estimated from birth at approximately "
          + "age " + (year - birth) + (year == target ? "." : ", capped before recorded death."));
    }

    if(!activities.isEmpty()) {
      // Takes the middle activity, the later of the two for an even count: four activities give
      // index 2.
      return new Selection(activities.get(activities.size() / 2).date,
          "Adult model date selected from recorded adult activity; birth date and age are unknown.");
    }
    if(death != null) {
      return new Selection(yearDate(death - 10),
          "Adult model date estimated ten years before recorded death; birth date and age are unknown.");
    }
    throw new IOException("No birth, death, or adult-activity factoids are available to date this model.");
  }

  private static String normalize(String name) {
    return name.replace('_', ' ').strip().toLowerCase(java.util.Locale.ROOT);
  }

  private static String content(Factoid factoid) {
    return factoid.content.strip().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
  }

  /**
   * Shifts BC years toward zero: -1 (1 BC) becomes 0, and -44 becomes -43.
   */
  private static int astronomical(int year) {
    return year < 0 ? year + 1 : year;
  }

  private static CalendarDate yearDate(int year) {
    // Inverse of astronomical: 0 gives "01/01/1BC" and -43 gives "01/01/44BC"; orElseThrow fails
    // if CalendarDate rejects the string.
    int historical = year <= 0 ? year - 1 : year;
    return CalendarDate.fromString("01/01/" + Math.abs(historical) + (historical < 0 ? "BC" : ""))
        .orElseThrow();
  }
}
