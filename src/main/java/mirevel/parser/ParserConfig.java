/*
 * Lets a class register its rules on a DigestParserBuilder, which applies it through config.
 */
package mirevel.parser;

public interface ParserConfig {
	void config(DigestParserBuilder builder);
}
