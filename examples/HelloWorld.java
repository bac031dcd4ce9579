/**
 * A student's first program. With --test it is checked by the course's test harness.
 */
public class HelloWorld {
	public static void main(String[] args) {
		gdi.hello.TestMe.run(args);
		int x = 123;
		System.out.println("Hello World!");
		System.out.println(x);
	}
}
