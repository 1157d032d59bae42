/*
 * Holds the module's settings as strings together with the lists of allowed values, and testInit
 * remembers the first fully filled state as a default.
 */
import java.io.Serializable;

public class OTDRModuleParameters implements Serializable, Cloneable{

    static final long serialVersionUID = 23L;
    private OTDRModuleParameters defaultOTDRModuleParameters = null;

    public String softName;
    public String wL;
    public String lMax;
    public String res;
    public String pls;
    public String nAvr;
    public String tAvr;
    public String bC;
    public String rI;
    public String isTA;
    public String isLP;
    public String isHR;
    public String isFl;

    public String[] wLList;
    public String[] lMaxList;
    public String[] resList;
    public String[] plsList;
    public String[] navrList;
    public String[] tavrList;
    
    public OTDRModuleParameters getDefaultOTDRModuleParameters(){return defaultOTDRModuleParameters;}

    /**
     * Object.clone copies fields shallowly, so the clone shares the list arrays and the default
     * reference; on failure it prints the message and returns null.
     */
    public OTDRModuleParameters clone()
    {
        try{
            return (OTDRModuleParameters)super.clone();
        }catch(CloneNotSupportedException e){
            System.out.printf("CloneNotSupportedException: %s\n", e.getMessage());
        }
        return null;
    }

    // True when all parameters are set; the first complete state is kept as the default
    public boolean testInit()
    {
        // softName is not among the checked fields; the non-short-circuit | still evaluates every
        // comparison, giving the same result as ||.
        boolean nonInited = (wLList == null |
        lMaxList == null |
        resList == null |
        plsList == null |
        navrList == null |
        tavrList == null |
        wL == null |
        lMax == null |
        res == null |
        pls == null |
        nAvr == null |
        tAvr == null |
        bC == null |
        rI == null |
        isTA == null |
        isLP == null |
        isHR == null |
        isFl == null );

        // The default is captured only once, and at that moment its own default reference is still
        // null, so it never points back to itself.
        if( !nonInited && defaultOTDRModuleParameters == null)
            defaultOTDRModuleParameters = clone();
        
        return !nonInited;
    }
}
