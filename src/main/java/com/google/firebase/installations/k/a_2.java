package com.google.firebase.installations.k;

/**
 * Immutable value type behind d. Fields are set once by the constructor, and any of them may be
 * null.
 */
final class a_2 extends d {
  private final String uri;
  private final String fid;
  private final String refreshToken;
  private final e authToken;
  private final d.b_2 responseCode;

  private a_2(String uri, String fid, String refreshToken, e authToken, d.b_2 responseCode) {
    this.uri = uri;
    this.fid = fid;
    this.refreshToken = refreshToken;
    this.authToken = authToken;
    this.responseCode = responseCode;
  }

  @Override
  public e b() {
    return authToken;
  }

  @Override
  public String c() {
    return fid;
  }

  @Override
  public String d() {
    return refreshToken;
  }

  @Override
  public d.b_2 e() {
    return responseCode;
  }

  @Override
  public String f() {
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
   * Compares through d's accessors rather than fields, so an equal-valued instance of any other d
   * implementation also counts as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof d) {
      d that = (d) o;
      return ((this.uri == null) ? (that.f() == null) : this.uri.equals(that.f()))
          && ((this.fid == null) ? (that.c() == null) : this.fid.equals(that.c()))
          && ((this.refreshToken == null)
              ? (that.d() == null)
              : this.refreshToken.equals(that.d()))
          && ((this.authToken == null) ? (that.b() == null) : this.authToken.equals(that.b()))
          && ((this.responseCode == null)
              ? (that.e() == null)
              : this.responseCode.equals(that.e()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Field order and the multiplier must stay in step with equals. Each step multiplies by
    // 1000003 and XORs in the next field, so reordering the fields changes the hash. A null field
    // contributes 0.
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

  /**
   * Mutable builder. Each setter returns the same instance for chaining, and a later call to a
   * setter overwrites the earlier value.
   */
  static final class b_2 extends d.a_2 {
    private String uri;
    private String fid;
    private String refreshToken;
    private e authToken;
    private d.b_2 responseCode;

    @Override
    public d.a_2 f(String uri) {
      this.uri = uri;
      return this;
    }

    @Override
    public d.a_2 c(String fid) {
      this.fid = fid;
      return this;
    }

    @Override
    public d.a_2 d(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    @Override
    public d.a_2 b(e authToken) {
      this.authToken = authToken;
      return this;
    }

    @Override
    public d.a_2 e(d.b_2 responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    @Override
    public d a() {
      return new com.google.firebase.installations.k.a_2(uri, fid, refreshToken, authToken, responseCode);
    }
  }
}
