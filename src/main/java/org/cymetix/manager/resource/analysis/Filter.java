/*
 * Parses a clause of the form "WHERE property COMPARISON value" and tests a property/value pair
 * against it; from returns null for anything not starting with "WHERE ".
 */
package org.cymetix.manager.resource.analysis;

import java.util.Arrays;
import java.util.Objects;

public class Filter
{
	public final String property;
	public final Comparison comparison;
	public final String value;
	
	public enum Comparison
	{
		EQUALS,
		CONTAINS,
		STARTSWITH,
		GREATERTHAN,
		LESSTHAN		
	}
	
	public static Filter from( final String s )
	{
		if( s != null && s.startsWith( "WHERE " ) )
		{
			return new Filter( s );
		}
		
		return null;
	}
	
	private Filter( final String s )
	{
		// Takes the first Comparison, in declaration order, whose name occurs past index 0. For
		// "WHERE height GREATERTHAN 10" that is index 13 and the next space is at 24, giving
		// property "height", comparison GREATERTHAN and value "10".
		final int i_comparison = Arrays.stream( Comparison.values() ).map( c -> s.indexOf( c.name() ) ).filter( i -> i > 0 ).findFirst().orElse( 0 );
		final int i_comparison_end = s.indexOf( ' ', i_comparison + 1 );
		
		this.property   = s.substring( "WHERE ".length(), i_comparison - 1 ).trim();
		this.comparison = Comparison.valueOf( s.substring( i_comparison, i_comparison_end ).trim() );
		this.value      = s.substring( i_comparison_end + 1, s.length() ).trim();
	}
	
	public boolean isMatch( final String property, final String value )
	{
		if( !Objects.equals( property, this.property ) )
		{
			return false;
		}
		
		// Numeric comparisons parse both sides as doubles; a parse failure or a null value throws
		// and yields false.
		try
		{
			return switch( comparison )
			{
				case EQUALS       -> value.equals( this.value );
				case CONTAINS     -> value.contains( this.value );
				case STARTSWITH   -> value.startsWith( this.value );
				case GREATERTHAN  -> Double.valueOf( value ) > Double.valueOf( this.value );
				case LESSTHAN     -> Double.valueOf( value ) < Double.valueOf( this.value );
			};
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return "WHERE %s %s %s".formatted( property, comparison, value );
	}
}
