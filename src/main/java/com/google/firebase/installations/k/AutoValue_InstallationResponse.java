/*
 * Holds the URI, FID, refresh token, auth token and response code of one installation response as
 * a value object. The only way to create one is Builder.build, which hands the builder's current
 * fields to the private constructor. toBuilder goes the other way, loading an instance's values
 * into a fresh Builder so a caller can change some of them and build a new response.
 */
package com.google.firebase.installations.k;

import com.google.firebase.installations.remote.InstallationResponse;
import com.google.firebase.installations.remote.TokenResult;

/**
 * Immutable value type behind InstallationResponse. Fields are set once by the constructor, and any of them may be
 * null.
 */
final class AutoValue_InstallationResponse extends InstallationResponse {
  private final String uri;
  private final String fid;
  private final String refreshToken;
  private final TokenResult authToken;
  private final InstallationResponse.ResponseCode responseCode;

  /**
   * Private, so Builder.build is the only caller; each argument is stored as given, null included.
   */
  private AutoValue_InstallationResponse(String uri, String fid, String refreshToken, TokenResult authToken, InstallationResponse.ResponseCode responseCode) {
    this.uri = uri;
    this.fid = fid;
    this.refreshToken = refreshToken;
    this.authToken = authToken;
    this.responseCode = responseCode;
  }

  @Override
  public TokenResult getAuthToken() {
    return authToken;
  }

  @Override
  public String getFid() {
    return fid;
  }

  @Override
  public String getRefreshToken() {
    return refreshToken;
  }

  @Override
  public InstallationResponse.ResponseCode getResponseCode() {
    return responseCode;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public String toString() {
    return "InstallationResponse{"
        + "uri="
        + uri
        + ", fid="
        + fid
        + ", refreshToken="
        + refreshToken
        + ", authToken="
        + authToken
        + ", responseCode="
        + responseCode
        + "}";
  }

  /**
   * Compares through InstallationResponse's accessors rather than fields, so an equal-valued instance
   * of any other InstallationResponse implementation also counts as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // A null argument fails instanceof and ends in false; otherwise each field matches only null
    // to null, or else by equals against the other side's accessor value.
    if (o instanceof InstallationResponse) {
      InstallationResponse that = (InstallationResponse) o;
      return ((this.uri == null) ? (that.getUri() == null) : this.uri.equals(that.getUri()))
          && ((this.fid == null) ? (that.getFid() == null) : this.fid.equals(that.getFid()))
          && ((this.refreshToken == null)
              ? (that.getRefreshToken() == null)
              : this.refreshToken.equals(that.getRefreshToken()))
          && ((this.authToken == null) ? (that.getAuthToken() == null) : this.authToken.equals(that.getAuthToken()))
          && ((this.responseCode == null)
              ? (that.getResponseCode() == null)
              : this.responseCode.equals(that.getResponseCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in a fixed order, multiplies by 1000003 and then XORs in
    // that field's hash, using 0 for null. So equal field values always give equal hashes, but
    // moving a value to another field changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (uri == null) ? 0 : uri.hashCode();
    h$ *= 1000003;
    h$ ^= (fid == null) ? 0 : fid.hashCode();
    h$ *= 1000003;
    h$ ^= (refreshToken == null) ? 0 : refreshToken.hashCode();
    h$ *= 1000003;
    h$ ^= (authToken == null) ? 0 : authToken.hashCode();
    h$ *= 1000003;
    h$ ^= (responseCode == null) ? 0 : responseCode.hashCode();
    return h$;
  }

  @Override
  public InstallationResponse.Builder toBuilder() {
    // Copies the field references into a new Builder; setters called on that builder cannot reach
    // this instance, because its fields are final.
    return new Builder().setUri(uri).setFid(fid).setRefreshToken(refreshToken).setAuthToken(authToken).setResponseCode(responseCode);
  }

  /**
   * Mutable collector: each setter stores its argument, null included, and returns the same
   * builder. build does no checks, so fields never set stay null, and one builder can build
   * several independent responses.
   */
  static final class Builder extends InstallationResponse.Builder {
    private String uri;
    private String fid;
    private String refreshToken;
    private TokenResult authToken;
    private InstallationResponse.ResponseCode responseCode;

    @Override
    public InstallationResponse.Builder setUri(String uri) {
      this.uri = uri;
      return this;
    }

    @Override
    public InstallationResponse.Builder setFid(String fid) {
      this.fid = fid;
      return this;
    }

    @Override
    public InstallationResponse.Builder setRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    @Override
    public InstallationResponse.Builder setAuthToken(TokenResult authToken) {
      this.authToken = authToken;
      return this;
    }

    @Override
    public InstallationResponse.Builder setResponseCode(InstallationResponse.ResponseCode responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    @Override
    public InstallationResponse build() {
      return new AutoValue_InstallationResponse(uri, fid, refreshToken, authToken, responseCode);
    }
  }
}
