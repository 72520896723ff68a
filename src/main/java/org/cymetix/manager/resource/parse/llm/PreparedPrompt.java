/*
 * Fits an LLM query and its attachments into a model's token context window by trying stronger and
 * stronger reductions. Each step is checked with the same estimate: query tokens plus attachment
 * tokens plus fixed reserves for output and margin. The first candidate that fits is returned. The
 * steps are all attachments, then only the first attachment, then the compressed query, and
 * finally character truncation of both.
 */
package org.cymetix.manager.resource.parse.llm;

import java.util.List;

import org.cymetix.manager.resource.type.wiki.WikiPage;

public record PreparedPrompt(String query, List<Attachment> attachments) {

	private static final int RESERVED_OUTPUT_TOKENS = 8_192;
	private static final int RESERVED_MARGIN_TOKENS = 4_096;
	private static final String TRUNCATION_NOTICE =
		"\n\n[Input truncated to fit the selected model context window.]";

	public static PreparedPrompt fitToContextWindow(
		String query,
		List<Attachment> attachments,
		int contextBuffer
	){
		// List.copyOf detaches the record from the caller's list, and a null list becomes empty.
		var safeAttachments = attachments == null ? List.<Attachment>of() : List.copyOf(attachments);
		// A null or blank query, or a non-positive buffer, skips fitting and returns the input as
		// given.
		if(query == null || query.isBlank() || contextBuffer <= 0)
			return new PreparedPrompt(query, safeAttachments);

		if(fitsWithinContextWindow(query, safeAttachments, contextBuffer))
			return new PreparedPrompt(query, safeAttachments);

		// Retry with only the first attachment.
		var reducedAttachments = safeAttachments.size() <= 1
			? safeAttachments
			: List.of(safeAttachments.getFirst());
		if(fitsWithinContextWindow(query, reducedAttachments, contextBuffer))
			return new PreparedPrompt(query, reducedAttachments);

		var compressedQuery = WikiPage.compress(query);
		if(fitsWithinContextWindow(compressedQuery, reducedAttachments, contextBuffer))
			return new PreparedPrompt(compressedQuery, reducedAttachments);

		// Example: a 32,768-token buffer leaves 20,480 input tokens. A query estimated at 10,000
		// tokens reserves 4,096 of them, so the first attachment is cut to the characters of
		// 16,384 tokens. The query then gets whatever the truncated attachment leaves.
		var availableInputTokens = Math.max(0, contextBuffer
			- RESERVED_OUTPUT_TOKENS
			- RESERVED_MARGIN_TOKENS);
		var queryReservation = Math.min(
			estimatedQueryTokens(compressedQuery),
			Math.min(RESERVED_MARGIN_TOKENS, availableInputTokens));
		var attachmentCharacters = Attachment.estimatedCharacters(availableInputTokens - queryReservation);
		var truncatedAttachments = truncateAttachments(reducedAttachments, attachmentCharacters);
		var queryCharacters = Attachment.estimatedCharacters(availableInputTokens
			- Attachment.estimatedTokens(truncatedAttachments));
		var truncatedQuery = truncateText(compressedQuery, queryCharacters);
		return new PreparedPrompt(truncatedQuery, truncatedAttachments);
	}

	private static boolean fitsWithinContextWindow(
		String query,
		List<? extends Attachment> attachments,
		int contextBuffer
	){
		// A fit requires the full sum, reserves included, to stay at or below contextBuffer; a
		// null query never fits.
		return query != null
			&& estimatedQueryTokens(query)
				+ Attachment.estimatedTokens(attachments)
				+ RESERVED_OUTPUT_TOKENS
				+ RESERVED_MARGIN_TOKENS <= contextBuffer;
	}

	private static List<Attachment> truncateAttachments(
		List<Attachment> attachments,
		int maxCharacters
	){
		if(attachments == null || attachments.isEmpty() || maxCharacters <= 0)
			return List.of();
		// Only the first attachment survives truncation; an empty list or a character limit of
		// zero or less yields no attachments.
		return List.of(attachments.getFirst().truncatedToCharacters(maxCharacters));
	}

	private static String truncateText(String text, int maxCharacters){
		if(text == null || text.length() <= maxCharacters)
			return text;
		if(maxCharacters <= 0)
			return "";
		// When the limit is too small to hold the notice, the text is cut without it.
		if(maxCharacters <= TRUNCATION_NOTICE.length())
			return text.substring(0, maxCharacters);
		int contentLength = maxCharacters - TRUNCATION_NOTICE.length();
		return text.substring(0, contentLength) + TRUNCATION_NOTICE;
	}

	private static int estimatedQueryTokens(String text){
		return Attachment.estimatedTokens(text);
	}
}
