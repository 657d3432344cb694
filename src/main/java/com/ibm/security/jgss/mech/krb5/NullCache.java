package com.ibm.security.jgss.mech.krb5;

class NullCache extends AuthZInfo {

    /**
     * Implement the abstract methods in the NullCache class
     * These are dummy methods: nothing is ever cached.
     */

    @Override
    public Object put(Object key, Object value) {
        return null;
    }

    @Override
    public Object get(Object key) {
        return null;
    }

    @Override
    public void releaseReference() {
    }


   /*
    * Return a AuthZInfo object we will always return the same one!
    */

    public static AuthZInfo getReference() {
          return oneAndOnly;
      }

   /* The single shared instance.
    */

    private static final AuthZInfo oneAndOnly =
          new NullCache();


    /*
     * The constructor cannot be called outside as we use getReference
     */

    private NullCache() {
    }
}
