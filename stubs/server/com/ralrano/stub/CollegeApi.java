/* Part of the stand-in server: the endpoints of one area of the app (see StubServer). */
package com.ralrano.stub;

class CollegeApi implements StubServer.Api {
    @Override
    public void register(StubServer s) {
    }
}
