/*
 * Chooses an RSyntaxTextArea content type for a file from its path, and registers a custom log
 * style when the class loads, if the default token maker factory supports mappings.
 */
package org.cymetix.manager.util.view;

import java.io.File;
import java.util.Locale;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.FileTypeUtil;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

/**
 * Selects syntax-highlighting content types for local files.
 */
final class TextFileSyntax {

	/**
	 * Content type used for application logs.
	 */
	static final String SYNTAX_STYLE_LOG = "text/cymetix-log";

	static {
		TokenMakerFactory tokenMakerFactory = TokenMakerFactory.getDefaultInstance();
		if (tokenMakerFactory instanceof AbstractTokenMakerFactory factory) {
			factory.putMapping(SYNTAX_STYLE_LOG, LogTokenMaker.class.getName());
		}
	}

	private TextFileSyntax() {
	}

	static String forFile(File file) {
		// Locale.ROOT keeps lowercasing independent of the default locale. The factoid check comes
		// first, so factoids/a.log gets XML, app.LOG.2 gets the log style, and app.log.txt falls
		// through to guessing.
		String path = file.getPath().toLowerCase(Locale.ROOT);
		if (path.contains("factoid")) {
			return SyntaxConstants.SYNTAX_STYLE_XML;
		} else if (path.matches(".*\\.log(?:\\.\\d+)?$")) {
			return SYNTAX_STYLE_LOG;
		}

		return FileTypeUtil.get().guessContentType(file);
	}
}
