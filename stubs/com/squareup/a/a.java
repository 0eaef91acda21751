// Stand-in for the shrunk event bus (com.squareup.a.a): its shared instance, which the app keeps.
package com.squareup.a;

public class a {
    /** The shared bus. */
    public static final a a = new a();
}
