/*
 * Finds, normalizes and checks ISBN-10 and ISBN-13 numbers in free text. findIsbn scans with
 * CANDIDATE, reduces each match to digits and a possible final X with normalizeIsbn, and returns
 * the first one whose check digit passes isValidIsbn.
 */
package org.cymetix.manager.resource.collection;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * International Standard Book Numbers: finding one in text, normalizing it to its digits, and
 * checking its check digit (ISBN-10 or ISBN-13).
 */
public final class ISBN {

	/**
	 * Runs of 10 or 13 digits (the last of an ISBN-10 may be X), optionally grouped by hyphens or
	 * spaces, optionally after an "ISBN" label.
	 */
	private static final Pattern CANDIDATE = Pattern.compile(
			"(?<![0-9Xx])(97[89][- ]?)?[0-9][- ]?(?:[0-9][- ]?){8}[0-9Xx](?![0-9Xx])|(?<!\\d)97[89](?:[- ]?[0-9]){10}(?!\\d)");

	/**
	 * Only static helpers; no instances.
	 */
	private ISBN() {
	}

	/**
	 * @return the first valid ISBN in the text, normalized, or empty
	 */
	public static Optional<String> findIsbn(String text) {
		if (text == null) return Optional.empty();
		Matcher m = CANDIDATE.matcher(text);
		// A candidate that fails its check digit is skipped and the scan goes on, so a later valid
		// number can still be found.
		while (m.find()) {
			String isbn = normalizeIsbn(m.group());
			if (isValidIsbn(isbn)) return Optional.of(isbn);
		}
		return Optional.empty();
	}

	/**
	 * Drops the "ISBN" label, hyphens and spaces, and upper-cases a final x.
	 */
	public static String normalizeIsbn(String isbn) {
		if (isbn == null) return "";
		// The leading label is removed before the non-digit filter, because the "10" or "13" of an
		// "ISBN-10:" or "ISBN-13:" label would otherwise stay as digits.
		return isbn.toUpperCase(Locale.ROOT)
				.replaceFirst("^\\s*ISBN(-1[03])?:?", "")
				.replaceAll("[^0-9X]", "");
	}

	/**
	 * @return whether the ISBN-10 or ISBN-13 check digit matches
	 */
	public static boolean isValidIsbn(String isbn) {
		String digits = normalizeIsbn(isbn);
		if (digits.matches("[0-9]{9}[0-9X]")) {
			int sum = 0;
			// ISBN-10 weights run 10 down to 1. For 0306406152 the sum is 132, which is 12 times
			// 11, so it is valid.
			for (int i = 0; i < 10; i++) {
				int value = digits.charAt(i) == 'X' ? 10 : digits.charAt(i) - '0';
				sum += value * (10 - i);
			}
			return sum % 11 == 0;
		}
		if (digits.matches("97[89][0-9]{10}")) {
			int sum = 0;
			// ISBN-13 weights alternate 1 and 3. For 9780306406157 the sum is 100, a multiple of
			// 10, so it is valid.
			for (int i = 0; i < 13; i++) {
				sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
			}
			return sum % 10 == 0;
		}
		return false;
	}
}
