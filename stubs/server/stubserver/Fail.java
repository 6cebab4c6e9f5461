// Stand-in server: a handler's refusal, answered as {"resCode":0,"resMsg":<message>}.
package stubserver;

class Fail extends RuntimeException {
	Fail(String msg) { super(msg); }
}
