package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ServerMgr;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

/**
 * Being a FireWindow lets it be registered with a ServerMgr and reached through doit and doEntity,
 * while also serving as a Compute.
 */
public class CalcAreaX implements java.io.Serializable,
								  FireWindow,
								  Compute {
											   	
	public static Compute make(Eventual eventual) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private CalcAreaX(Eventual eventual) {
		throw new Error("Unresolved compilation problems: \n\tThe import org.web_send cannot be resolved\n\tThe import org.ref_send.promise.Eventual.promised cannot be resolved\n\tThe type CalcAreaX must implement the inherited abstract method FireWindow.doEntity(ByteArray)\n\tThe type CalcAreaX must implement the inherited abstract method FireWindow.doit(String, ConstArray<Serializable>)\n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n\tThe method cast() is undefined for the type Promise<Integer>\n\tThe method run(IntRec) is undefined for the type Resolver<IntRec>\n\tThe method cast() is undefined for the type Promise<Integer>\n");
	}
	
	private Eventual __;
	private ServerMgr mgr;
	
    public Promise<Integer> compute(int x,
                                    int y) {
		throw new Error("Unresolved compilation problem: \n");
    }		
																		
    public void init(ServerMgr serverMgr) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * This three-argument doit is not the FireWindow method that ServerMgrX calls, so ServerMgrX
	 * never reaches it.
	 */
	public Promise<Serializable> doit(String message,
	                                  ConstArray<Serializable> args,
	                                  ByteArray optEntity) {
		throw new Error("Unresolved compilation problems: \n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n");
	}
	
	public Promise<Serializable> doit(String message,
	                                  ConstArray<Serializable> args) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Promise<Serializable> doEntity(ByteArray entity) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void computeFrom(NumberProducer thing,
	                        Resolver<IntRec> answerHolder) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Handles the Integer answer for y. It holds the x promise and the resolver that receives the
	 * resulting IntRec.
	 */
	class HandleYAnswer extends Do<Integer,Void>
							implements java.io.Serializable {
	    private final static long serialVersionUID=1L;	
		Promise<Integer> xVow;
		Resolver<IntRec> clientResolver;
		
		HandleYAnswer(Promise<Integer> xVow,
		              Resolver<IntRec> clientResolver) {
			throw new Error("Unresolved compilation problems: \n\tThe import org.web_send cannot be resolved\n\tThe import org.ref_send.promise.Eventual.promised cannot be resolved\n\tThe type CalcAreaX must implement the inherited abstract method FireWindow.doEntity(ByteArray)\n\tThe type CalcAreaX must implement the inherited abstract method FireWindow.doit(String, ConstArray<Serializable>)\n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n\tThe method promised(Serializable) is undefined for the type CalcAreaX\n\tThe method cast() is undefined for the type Promise<Integer>\n\tThe method run(IntRec) is undefined for the type Resolver<IntRec>\n\tThe method cast() is undefined for the type Promise<Integer>\n");
		}
	    
	    public Void fulfill(Integer y) throws Exception {
			throw new Error("Unresolved compilation problems: \n\tThe method cast() is undefined for the type Promise<Integer>\n\tThe method run(IntRec) is undefined for the type Resolver<IntRec>\n\tThe method cast() is undefined for the type Promise<Integer>\n");
	    }
	    
	    public Void reject(Exception reason) {
			throw new Error("Unresolved compilation problem: \n");
	    }
	    
	}
	
}
