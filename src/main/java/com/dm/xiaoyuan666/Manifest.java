package com.dm.xiaoyuan666;

/**
 * @ClassName: Manifest
 * @Description: JPush 权限 标签设定
 */
public final class Manifest {
    public static final class permission {
        /**
         * The package name prefix keeps this permission name specific to this app.
         */
        public static final String JPUSH_MESSAGE = "com.dm.xiaoyuan666.permission.JPUSH_MESSAGE";
    }
}
