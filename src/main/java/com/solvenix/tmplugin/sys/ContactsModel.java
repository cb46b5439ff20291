/*
 * Plain data holder for one contact's phone number and text details, with public fields only.
 */
package com.solvenix.tmplugin.sys;

public class ContactsModel {
    public int phoneNo;
    public String name;
    public String nickName;
    public String company;
    public String position;
    public String address;
    public String birthday;
    public String mail;
}
