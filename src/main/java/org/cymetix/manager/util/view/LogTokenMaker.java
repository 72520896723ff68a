/*
 * Splits each log line into RSyntaxTextArea tokens using regular expressions alone, with no
 * keywords. An optional leading date-and-time stamp is tokenized first. The rest of the line is
 * then matched against stack-frame, exception-header and elided-frame patterns in that order.
 * Unmatched text is scanned for http and https addresses. Each line is tokenized on its own and
 * ends with a null token, so no state carries into the next line.
 */
package org.cymetix.manager.util.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Provides RSyntaxTextArea tokenization for log text.
 */
public final class LogTokenMaker extends AbstractTokenMaker {

	/**
	 * Java's \s does not match the no-break space or the narrow no-break space, which some 12-hour
	 * time formats put before AM or PM, so both are listed explicitly.
	 */
	private static final Pattern TIMESTAMP = Pattern.compile(
		"^(\\d{1,2}/\\d{1,2}/\\d{2,4},)([\\s\\u00a0\\u202f]+)(\\d{1,2}:\\d{2}(?::\\d{2})?[\\s\\u00a0\\u202f]*[AP]M)([\\s\\u00a0\\u202f]+)"
	);

	/**
	 * Groups: indent, the word "at", spacing, the method text, and the final parenthesized
	 * location. The lazy method group leaves the trailing parentheses to group 5.
	 */
	private static final Pattern STACK_FRAME = Pattern.compile(
		"^(\\s*)(at)(\\s+)(.+?)(\\([^)]*\\))$"
	);

	/**
	 * An optional "Caused by:" or "Suppressed:" prefix, a possibly qualified class name ending in
	 * Exception, Error or Throwable, then the rest of the line.
	 */
	private static final Pattern EXCEPTION = Pattern.compile(
		"^(\\s*)((?:(?:Caused by|Suppressed):)\\s+)?((?:[\\w$]+\\.)*[\\w$]+(?:Exception|Error|Throwable))(.*)$"
	);

	/**
	 * Matches only a whole "... N more" line.
	 */
	private static final Pattern ELIDED_STACK_FRAMES = Pattern.compile(
		"^\\s*\\.\\.\\. \\d+ more$"
	);

	private static final Pattern URL = Pattern.compile(
		"https?://\\S+"
	);

	@Override
	public TokenMap getWordsToHighlight() {
		// The empty map means no word is highlighted by lookup; all coloring comes from the
		// patterns below.
		return new TokenMap();
	}

	@Override
	public Token getTokenList(Segment text, int initialTokenType, int startOffset) {

		resetTokenList();

		// An empty line still needs the terminating null token.
		if( text.count == 0 ) {
			addNullToken();
			return firstToken;
		}

		String line = new String(text.array, text.offset, text.count);
		// Returns 0 when there is no stamp, so content tokenization starts at the first character.
		int contentStart = addTimestamp(text, line, startOffset);

		if( contentStart < line.length() ) {
			addLineContent(text, line, contentStart, startOffset);
		}

		addNullToken();
		return firstToken;
	}

	private int addTimestamp(Segment text, String line, int startOffset) {

		Matcher matcher = TIMESTAMP.matcher(line);
		if( !matcher.find() ) {
			return 0;
		}

		// The stamp becomes four adjacent tokens: the date with its comma, spacing, the time with
		// its AM or PM, and spacing.
		addGroup(text, matcher, 1, Token.LITERAL_NUMBER_DECIMAL_INT, startOffset);
		addGroup(text, matcher, 2, Token.WHITESPACE, startOffset);
		addGroup(text, matcher, 3, Token.LITERAL_NUMBER_FLOAT, startOffset);
		addGroup(text, matcher, 4, Token.WHITESPACE, startOffset);
		// The pattern is anchored with ^, so a match always starts at 0 and its end is the offset
		// where the content begins.
		return matcher.end();
	}

	private void addLineContent(Segment text, String line, int start, int startOffset) {

		// Patterns run on the substring, so each group offset is relative to the content and is
		// shifted by start when it is mapped back to the line.
		String content = line.substring(start);

		Matcher stackFrame = STACK_FRAME.matcher(content);
		// The frame test runs first, so a line matching both patterns is styled as a frame.
		if( stackFrame.matches() ) {
			addGroup(text, stackFrame, 1, Token.WHITESPACE, start, startOffset);
			addGroup(text, stackFrame, 2, Token.RESERVED_WORD, start, startOffset);
			addGroup(text, stackFrame, 3, Token.WHITESPACE, start, startOffset);
			addGroup(text, stackFrame, 4, Token.FUNCTION, start, startOffset);
			addGroup(text, stackFrame, 5, Token.COMMENT_EOL, start, startOffset);
			return;
		}

		Matcher exception = EXCEPTION.matcher(content);
		if( exception.matches() ) {
			addGroup(text, exception, 1, Token.WHITESPACE, start, startOffset);
			addOptionalGroup(text, exception, 2, Token.RESERVED_WORD_2, start, startOffset);
			addGroup(text, exception, 3, Token.DATA_TYPE, start, startOffset);
			// The remainder, such as a message after the class name, is passed with offsets
			// relative to the whole line, because addTextWithUrls matches against the full line.
			addTextWithUrls(text, line, start + exception.start(4), start + exception.end(4), startOffset);
			return;
		}

		if( ELIDED_STACK_FRAMES.matcher(content).matches() ) {
			// The whole elided-frame content becomes one comment token; the end argument is
			// inclusive, hence length - 1.
			addRelativeToken(text, start, line.length() - 1, Token.COMMENT_EOL, startOffset);
			return;
		}

		addTextWithUrls(text, line, start, line.length(), startOffset);
	}

	private void addTextWithUrls(Segment text, String line, int start, int end, int startOffset) {

		// A region lets the scan see only [start, end) while reporting positions in line
		// coordinates. A URL runs to the next whitespace, so trailing punctuation is included.
		Matcher matcher = URL.matcher(line);
		matcher.region(start, end);
		int position = start;

		while( matcher.find() ) {
			addTokenIfPresent(text, position, matcher.start(), Token.IDENTIFIER, startOffset);
			// The final true marks the token as a hyperlink; text between URLs becomes identifier
			// tokens.
			addToken(
				text.array,
				text.offset + matcher.start(),
				text.offset + matcher.end() - 1,
				Token.REGEX,
				startOffset + matcher.start(),
				true
			);
			position = matcher.end();
		}

		addTokenIfPresent(text, position, end, Token.IDENTIFIER, startOffset);
	}

	private void addOptionalGroup(Segment text, Matcher matcher, int group, int tokenType, int lineStart, int startOffset) {
		// A group that did not take part in the match reports start -1 and is skipped.
		if( matcher.start(group) >= 0 ) {
			addGroup(text, matcher, group, tokenType, lineStart, startOffset);
		}
	}

	private void addGroup(Segment text, Matcher matcher, int group, int tokenType, int startOffset) {
		addGroup(text, matcher, group, tokenType, 0, startOffset);
	}

	private void addGroup(Segment text, Matcher matcher, int group, int tokenType, int lineStart, int startOffset) {
		// Converts group offsets to line offsets; the end is exclusive, as Matcher reports it.
		int start = lineStart + matcher.start(group);
		int end = lineStart + matcher.end(group);
		addTokenIfPresent(text, start, end, tokenType, startOffset);
	}

	private void addTokenIfPresent(Segment text, int start, int end, int tokenType, int startOffset) {
		// Drops empty ranges and turns the exclusive end into the inclusive last index that token
		// ends use.
		if( start < end ) {
			addRelativeToken(text, start, end - 1, tokenType, startOffset);
		}
	}

	private void addRelativeToken(Segment text, int start, int end, int tokenType, int startOffset) {
		// Shifts the line offsets into the segment's backing array and into document offsets for
		// the token.
		super.addToken(text.array, text.offset + start, text.offset + end, tokenType, startOffset + start);
	}
}
