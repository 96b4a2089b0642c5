package com.mivefen.juliet;

/**
 * Absurdly simple but useful algorithm for checking common email mis-spellings (e.g. gnail.com)
 *
 */
public class MailCheck {

	// add some domains you expect to appear as second-level domains
	// e.g. gmail, hotmail...
	private static String[] defaultDomains = {"gmail","yahoo","google","hotmail", "me", "aim", "aol", "mac", "live","comcast","googlemail","msn","hotmail","yahoo","facebook", "verizon", "sbcglobal", "att", "gmx", "mail"};
	
	// add some domains you expect to appear as top-level domains
	// e.g. com, net, org, co.uk
	private static String[] defaultTopLevelDomains = {"co.uk", "com", "net", "org", "info", "edu", "gov", "mil"};
	
	// if a string is no more than this far away from a word in your arrays, then 
	// mailcheck will return that word as its suggestion
	private static int threshold = 3;

	/**
	 * Indexes into the array built by splitEmail, which is ordered {address, tld, domain}; these
	 * must stay in step with that order.
	 */
	private static int ADDRESS = 0;
	private static int TLD = 1;
	private static int DOMAIN = 2;
	
	// main method
	// returns "ok" if the domain and top-level domain look correct,
	// a suggested corrected address otherwise, or null if the
	// address can't be split into its parts
	public static String mailCheck(String email)
	{
		
		String returnString = null;
		boolean domainOK = false;
		boolean tldOK = false;
		
		String[] split = splitEmail(email);
		if(split != null)
		{
			String domain = split[MailCheck.DOMAIN];
			String tld = split[MailCheck.TLD];
			if (domain != null && tld != null)
			{
				// SLD
				String closestDomain = findClosestDomain(domain,  MailCheck.defaultDomains, domain);
				// A domain with no near match within the threshold counts as correct, so only near
				// misses are corrected.
				domainOK =  (closestDomain != null ?  closestDomain.equalsIgnoreCase(domain) : true );
				
				// TLD
				String closestTld = findClosestDomain(tld, MailCheck.defaultTopLevelDomains, "com");
				tldOK = (closestTld != null ? closestTld.equalsIgnoreCase(tld) : true);
				
				if (!domainOK || !tldOK)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(split[MailCheck.ADDRESS]);
					sb.append("@");
					if (!domainOK && closestDomain != null)
					{
						sb.append(closestDomain);
					}
					else
					{
						sb.append(domain);
					}
					sb.append(".");
					if (!tldOK && closestTld != null)
					{
						sb.append(closestTld);
					}
					else
					{
						sb.append(tld);
					}
					returnString = sb.toString();
				}
				else
				{
					returnString = "ok";
				}
			}
		}
		
		return returnString;
	}
	
	// split an (assumed correct) email address into the
	// address
	// top-level domain
	// second-level domain
	private static String[] splitEmail(String email)
	{
		String[] split = null;
		
		// Split on @ (assume only 1)
		// ADDRESS
		String[] dummy = email.split("@");
		
		// Split the domain
		String domain = null;
		String tld = "";
		
		// Fewer than two parts means there is no '@'. An empty part, as in "@x.com" or "a@@b",
		// gives null.
		if (dummy.length >= 2)
		{
			for(String s : dummy)
			{
				if(s.equalsIgnoreCase(""))
				{
					return split;
				}
			}
		
			// Split on .
			String[] splitDomain = dummy[1].split("\\.");
			
			// A domain made only of dots splits to nothing and also gives null.
			if (splitDomain.length != 0)
			{
				domain = splitDomain[0];
				// Should be at least 2
				if (splitDomain.length != 1)
				{	
					// Everything after the first dot is rejoined, so "mail.co.uk" gives domain
					// "mail" and tld "co.uk". A bare "gmail" leaves tld "".
					for(int i = 1; i < splitDomain.length; i++)
					{
						tld = tld + splitDomain[i] + '.';
					}
					if (splitDomain.length >= 2)
					{
						tld = tld.substring(0, tld.length()-1);
					}
				}
				split = new String[] {dummy[MailCheck.ADDRESS],tld,domain};
			}
		}
		
		return split;
	}	
	
	/*
	 * Find the closest match to a string in an array
	 * 
	 * @param  string	The string to match
	 * @param  array	The array to match against
	 * @param  defaultString Returned if string is empty
	 * 
	 * @returns The string itself if it is in the array, the best match within the threshold,
	 *          the defaultString if string is empty, or null
	 */
	private static String findClosestDomain(String string, String[] domains, String defaultString)
	{
		// Starts above any threshold so the first entry always becomes the candidate.
		int minDist = 99;
		String closestDomain = null;
		
		if (string == null)
		{
			return null;
		}
		
		if (string.equalsIgnoreCase(""))
		{
			return defaultString;
		}
		
		for(int i = 0; i < domains.length; i++)
		{
			// On an exact match the input is returned with its own case, so the caller's
			// equalsIgnoreCase succeeds.
			if(string.equalsIgnoreCase(domains[i]))
			{
				return string;
			}
			int dist = distanceFunction(string, domains[i]);
			// Strict less-than, so on a tie the earlier array entry wins.
			if (dist < minDist)
			{
				minDist = dist;
				closestDomain = domains[i];
			}
		}
		
		if (minDist <= MailCheck.threshold && closestDomain != null)
		{
			return closestDomain;
		}
		else
		{
			return null;
		}
	}
	
	/*
	 * Approximate the distance between two strings:
	 * the average length minus an approximate longest common subsequence
	 */
	private static int distanceFunction(String str1, String str2)
	{
		if (str1 == null || str1.length() == 0)
		{
			if (str2 != null && str2.length() != 0)
			{
				return str2.length();
			}
			else
			{
				return 0;
			}
		}
		
		if (str2 == null || str2.length() == 0)
		{
			return str1.length();
		}
		
		int c = 0;
		int iSubString1 = 0;
		int iSubString2 = 0;
		int count = 0;
		// After a mismatch, offsets 0 to 4 are tried in either string.
		int localMax = 5;		// How far ahead or behind to look for the same character
			
		// One cursor c walks both strings. The offsets shift one string against the other after a
		// mismatch, and the loop ends when either string runs out.
		while((c + iSubString1 < str1.length()) && (c + iSubString2 < str2.length()))
	    {
			if (str1.charAt(c + iSubString1) == str2.charAt(c + iSubString2))
			{
				count++;
			}
			else
			{
				// Offsets reset on every mismatch, so a shift only lasts until the next mismatch.
				iSubString1 = 0;
				iSubString2 = 0;
				// Look ahead/behind to see if next char matches
				for (int i = 0; i < localMax; i++)
				{
					if (c+i < str1.length() && str1.charAt(c+i) == str2.charAt(c))
					{
						iSubString1 = i;
						break;
					}
					else if (c+i < str2.length() && str1.charAt(c) == str2.charAt(c+i))
					{
						iSubString2 = i;
						break;
					}
				}
			}
			c++;
	    }
				
		// Integer division. For "gnail" and "gmail", count is 4 (g, a, i, l), so (5+5)/2 - 4 = 1.
		return (str1.length() + str2.length())/2 - count;
	}
}
