/*
 * Plain holder for a sign-in reply: session token, issue time and flags.
 */
package com.zenvivio.liborbwebiot;

public class SignInStatus {
    public String company;
    public String email;
    public String session_token;
    public String session_issued_at;
    public boolean is_verified;
    public boolean is_deleted;
}
