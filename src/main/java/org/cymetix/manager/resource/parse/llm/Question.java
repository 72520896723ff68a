/*
 * Represents a question for an LLM together with a JSON template for the expected reply.
 * toLLMQuery ends the text with a period unless it already ends with one or with a question mark,
 * then appends the template, pretty-printed, as the response structure. from and fromJSON choose a
 * subclass from the text: a %{subject} placeholder makes a QuestionAboutASubject, and the fixed
 * suggestion texts make SubjectQuestion or TypeQuestion, which set their own templates. The
 * usingTemplate overloads replace the template with a rebuilt copy and return this for chaining.
 */
package org.cymetix.manager.resource.parse.llm;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonWriter;

import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;

import org.cymetix.api.data.Name;

public class Question{
	public String text;
	public JsonObject template;

	public Question(String text){
		this.text=text;
		this.template=Json.createObjectBuilder().build();
	}

	public Question(String text, JsonObject template){
		this.text=text;
		this.template=template;
	}

	public static Question from(String text){
		// The placeholder test runs first, so text containing both %{subject} and the suggestion
		// sentence becomes a QuestionAboutASubject. A SubjectQuestion returned here carries only
		// the suggestion text, not the given text. from never returns a TypeQuestion.
		if(text.contains("%{subject}"))
			return new QuestionAboutASubject(text);

		if(text.contains("Identify the proper name of the subject of the prior text"))
			return new SubjectQuestion();

		return new Question(text);
	}

	public final Question usingTemplate(JsonObject json){
		this.template=json;
		return this;
	}

	public final Question usingTemplate(String key1, String value1){
		// A template set to null through usingTemplate(JsonObject) restarts as an empty object.
		if(this.template == null){
			this.template=Json.createObjectBuilder().build();
		}

		// JsonObject is immutable, so the new key goes into a builder copy; adding a key that
		// already exists replaces its value.
		this.template=Json.createObjectBuilder(this.template)
			.add(key1, value1)
			.build();
		return this;
	}

	public final Question usingTemplate(String key1, String value1, String key2, String value2){
		if(this.template == null){
			this.template=Json.createObjectBuilder().build();
		}

		this.template=Json.createObjectBuilder(this.template)
				.add(key1, value1)
				.add(key2, value2)
				.build();
		return this;
	}

	public final Question usingTemplate(
		String key1, String value1,
		String key2, String value2,
		String key3, String value3
	){
		if(this.template == null){
			this.template=Json.createObjectBuilder().build();
		}

		this.template=Json.createObjectBuilder(this.template)
				.add(key1, value1)
				.add(key2, value2)
				.add(key3, value3)
				.build();
		return this;
	}

	public String toLLMQuery(){
		var query=new StringBuilder(this.text);
		// "Who built it" becomes "Who built it." before the template is appended; "Who built it?"
		// is left unchanged.
		if(!this.text.endsWith(".") && !this.text.endsWith("?")){
			query.append('.');
		}

		StringWriter sw=new StringWriter();
		try (JsonWriter writer = Json.createWriterFactory(Map.of(
			"jakarta.json.stream.JsonGenerator.prettyPrinting", true)).createWriter(sw)) {
			writer.writeObject(this.template);
		}

		query.append(" Return your response in this JSON structure:\n").append(sw);
		return query.toString();
	}

	@Override
	public String toString(){
		return text;
	}

	public JsonObject toJSON(){
		return Json.createObjectBuilder()
			.add("text", this.text)
			.add("template", this.template)
			.build();
	}

	public static Question fromJSON(JsonObject json){
		var text=json.getString("text");
		Question question;
		// Exact matches on the suggestion texts restore the built-in subclasses; a stored template
		// then replaces their default one.
		if(text.equals(SubjectQuestion.suggestiontext)){
			question=new SubjectQuestion();
		}else if(text.equals(TypeQuestion.suggestiontext)){
			question=new TypeQuestion();
		}else if(text.contains("%{subject}")){
			question=new QuestionAboutASubject(text);
		}else{
			question=new Question(text);
		}

		if(json.containsKey("template")){
			question.usingTemplate(json.getJsonObject("template"));
		}

		return question;
	}

	public static class QuestionAboutASubject extends Question{

		public QuestionAboutASubject(String text){
			super(text);
		}

		public String using(String subject){
			// Every occurrence of %{subject} is replaced in the returned string; the stored text
			// is left unchanged.
			return this.text.replace("%{subject}", subject);
		}

		public String using(Name subject){
			return this.text.replace("%{subject}", subject.getReferenceSpelling());
		}
	}

	public static class SubjectQuestion extends Question{
		public static String suggestiontext="Identify the proper name of the subject of the prior text";

		public SubjectQuestion(){
			super(suggestiontext);
			usingTemplate("name", "subject of prior text");
		}
	}

	public static class TypeQuestion extends Question{
		public static String suggestiontext="Is the subject of the prior text a city, a person, a structure, or a road?";

		public TypeQuestion(){
			super(suggestiontext);
			usingTemplate("type", "type of subject");
		}
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison makes a subclass unequal to a plain Question with the same text
		// and template.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Question other = (Question) obj;

		if (!Objects.equals(this.text, other.text)) {
			return false;
		}
		return Objects.equals(this.template, other.template);
	}

	@Override
	public int hashCode(){
		int hash=7;
		// Hashes the same two fields that equals compares, so equal questions share a hash code.
		hash=13 * hash + Objects.hashCode(this.text);
		hash=13 * hash + Objects.hashCode(this.template);
		return hash;
	}
}
