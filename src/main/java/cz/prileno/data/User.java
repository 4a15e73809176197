/*
 * Plain data holder for one user's profile, defaulting to a Basic member.
 */
package cz.prileno.data;

public class User {
	
	public String nickname = null;
	public int userId = 0;
	public String memberType = "Basic";
	public int findCount = 0;
	public int hideCount = 0;
	
	public User() { }
}
