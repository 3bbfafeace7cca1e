// The public key fetch (DispatchTask kind 3) logs under this class's name.
package auth

class JwkFetcher
