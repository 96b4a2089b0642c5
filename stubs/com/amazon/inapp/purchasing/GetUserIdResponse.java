// Stand-in for Amazon in-app purchasing v1's GetUserIdResponse (not available here): the stand-in never sends one.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	private GetUserIdResponse() {
	}
}
