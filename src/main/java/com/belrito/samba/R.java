package com.belrito.samba;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bgcolour=0x7f070000;
        public static final int headercolour=0x7f070001;
        public static final int textcolour1=0x7f070002;
        public static final int linecolour=0x7f070003;
        public static final int rowa=0x7f070004;
        public static final int rowb=0x7f070005;
        public static final int textviewbg1=0x7f070006;
        public static final int textviewfg1=0x7f070007;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int sambalogo=0x7f020001;
    }
    public static final class id {
        public static final int Status=0x7f090008;
        public static final int Username=0x7f09000a;
        public static final int IPaddress=0x7f09000c;
        public static final int TableRow05=0x7f090009;
        public static final int TableRow06=0x7f09000b;
        public static final int TableRow13=0x7f090013;
        public static final int TextView07=0x7f090014;
        public static final int TextView08=0x7f090015;
        public static final int version=0x7f090012;
        public static final int TableRow09=0x7f090011;
        public static final int NetbiosnameField=0x7f09000e;
        public static final int TableRow08=0x7f09000f;
        public static final int WorkgroupField=0x7f090010;
        public static final int TableRow07=0x7f09000d;
        public static final int TextView09=0x7f090016;
        public static final int TextView06=0x7f090017;
        public static final int TableRow10=0x7f090018;
        public static final int TableRow12=0x7f09001b;
        public static final int TextView062=0x7f09001a;
        public static final int TableRow11=0x7f090019;
        public static final int about=0x7f090020;
        public static final int copyLog=0x7f09001f;
        public static final int prefs=0x7f09001e;
        public static final int start=0x7f09001d;
        public static final int stop=0x7f09001c;
        public static final int TableLayout01=0x7f090000;
        public static final int TableRow01=0x7f090001;
        public static final int TextView01=0x7f090002;
        public static final int TableRow02=0x7f090003;
        public static final int TextView02=0x7f090004;
        public static final int TableRow03=0x7f090005;
        public static final int TextView03=0x7f090006;
        public static final int TableRow04=0x7f090007;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main_old=0x7f030001;
    }
    public static final class menu {
        public static final int menu=0x7f080000;
    }
    public static final class raw {
        public static final int diffs=0x7f050000;
        public static final int nmbd=0x7f050001;
        public static final int readme=0x7f050002;
        public static final int sambarc=0x7f050003;
        public static final int smbd=0x7f050004;
        public static final int smbd2=0x7f050005;
        public static final int smbd3=0x7f050006;
        public static final int smbd4=0x7f050007;
        public static final int smbpasswdbin=0x7f050008;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int buttonHandler=0x7f060001;
        public static final int sambastatus=0x7f060002;
        public static final int baseDir=0x7f060003;
        public static final int DEBUG=0x7f060004;
        public static final int passwordDefault=0x7f060005;
        public static final int workgroupDefault=0x7f060006;
        public static final int netbiosnameDefault=0x7f060007;
        public static final int sambaenabled=0x7f060008;
        public static final int SHELLOK=0x7f060009;
        public static final int wifistatus=0x7f06000a;
        public static final int ipaddress=0x7f06000b;
    }
    public static final class xml {
        public static final int newpreferences=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
