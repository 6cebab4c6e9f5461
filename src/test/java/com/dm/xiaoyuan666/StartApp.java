package com.dm.xiaoyuan666;

import org.junit.Test;

/** The README's start command: the launcher screen signs the seeded merchant in and the home screen is printed. */
public class StartApp extends AppTest {

	@Test
	public void start() {
		MainActivity main = signIn();
		waitText(main.getWindow().getDecorView(), R.id.fk);
		System.out.println("店铺: " + text(main.getWindow().getDecorView(), R.id.dp_nick));
		System.out.println("访客: " + text(main.getWindow().getDecorView(), R.id.fk));
		System.out.println("订单: " + text(main.getWindow().getDecorView(), R.id.dd));
		System.out.println("销售额: " + text(main.getWindow().getDecorView(), R.id.xs));
	}
}
