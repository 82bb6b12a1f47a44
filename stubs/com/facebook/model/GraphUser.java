// Stand-in for the Facebook SDK (com.facebook): a Facebook user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
