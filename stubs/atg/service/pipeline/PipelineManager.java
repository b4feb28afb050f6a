/* Stand-in for the host container's pipeline manager: runs processor chains read from a plain XML file. */
package atg.service.pipeline;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * definitionFile names the chain file by its config path (e.g. /atg/reporting/x/pipeline.xml, the
 * last config layer having it) or, failing that, as a plain file path. Format:
 * <pre>
 * &lt;pipelinemanager&gt;
 *   &lt;pipelinechain name="chainName" headlink="first"&gt;
 *     &lt;pipelinelink name="first" processor="/nucleus/path/of/Processor"&gt;
 *       &lt;transition returnvalue="1" link="second"/&gt;
 *     &lt;/pipelinelink&gt;
 *     &lt;pipelinelink name="second" processor="/nucleus/path/of/Other"/&gt;
 *   &lt;/pipelinechain&gt;
 * &lt;/pipelinemanager&gt;
 * </pre>
 * A run starts at the head link (default: the first link) and follows the transition of each
 * processor's return code; a code without a transition ends the chain. Processor components are
 * resolved on first use. If the parameter is itself a PipelineResult it is also the result.
 */
public class PipelineManager extends GenericService {
  static class Link {
    String mName;
    String mProcessorPath;
    PipelineProcessor mProcessor;
    final Map<Integer, String> mTransitions = new HashMap<>();
  }

  static class Chain {
    String mName;
    String mHeadLink;
    final Map<String, Link> mLinks = new LinkedHashMap<>();
  }

  private String mDefinitionFile;
  private volatile Map<String, Chain> mChains = new HashMap<>();

  public String getDefinitionFile() { return mDefinitionFile; }
  public void setDefinitionFile(String pDefinitionFile) { mDefinitionFile = pDefinitionFile; }

  public void doStartService() throws ServiceException {
    if (mDefinitionFile == null)
      throw new ServiceException("definitionFile property not set");
    Nucleus nucleus = getNucleus() != null ? getNucleus() : Nucleus.getGlobalNucleus();
    File file = nucleus == null ? null : nucleus.resolveConfigFile(mDefinitionFile);
    if (file == null)
      file = new File(mDefinitionFile);
    if (!file.isFile())
      throw new ServiceException("pipeline definition file " + mDefinitionFile + " not found");
    mChains = readDefinition(file);
  }

  static Map<String, Chain> readDefinition(File pFile) throws ServiceException {
    Map<String, Chain> chains = new HashMap<>();
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pFile).getDocumentElement();
      NodeList chainNodes = root.getElementsByTagName("pipelinechain");
      for (int i = 0; i < chainNodes.getLength(); i++) {
        Element chainElement = (Element) chainNodes.item(i);
        Chain chain = new Chain();
        chain.mName = chainElement.getAttribute("name");
        NodeList linkNodes = chainElement.getElementsByTagName("pipelinelink");
        for (int j = 0; j < linkNodes.getLength(); j++) {
          Element linkElement = (Element) linkNodes.item(j);
          Link link = new Link();
          link.mName = linkElement.getAttribute("name");
          // This stub reads the processor path from a processor attribute on the link, unlike ATG,
          // whose definition files name it in a nested processor element with a jndi attribute.
          link.mProcessorPath = linkElement.getAttribute("processor");
          NodeList transitions = linkElement.getElementsByTagName("transition");
          for (int k = 0; k < transitions.getLength(); k++) {
            Element t = (Element) transitions.item(k);
            link.mTransitions.put(Integer.valueOf(t.getAttribute("returnvalue").trim()), t.getAttribute("link"));
          }
          if (link.mProcessorPath.length() == 0 || chain.mLinks.put(link.mName, link) != null)
            throw new ServiceException("chain " + chain.mName + ": link " + link.mName + " has no processor or is defined twice");
        }
        chain.mHeadLink = chainElement.getAttribute("headlink");
        if (chain.mHeadLink.length() == 0 && !chain.mLinks.isEmpty())
          chain.mHeadLink = chain.mLinks.keySet().iterator().next();
        for (Link link : chain.mLinks.values())
          for (String next : link.mTransitions.values())
            if (!chain.mLinks.containsKey(next))
              throw new ServiceException("chain " + chain.mName + ": link " + link.mName + " leads to unknown link " + next);
        if (!chain.mLinks.isEmpty() && !chain.mLinks.containsKey(chain.mHeadLink))
          throw new ServiceException("chain " + chain.mName + ": unknown head link " + chain.mHeadLink);
        chains.put(chain.mName, chain);
      }
    } catch (ServiceException e) {
      throw new ServiceException(pFile + ": " + e.getMessage());
    } catch (Exception e) {
      throw new ServiceException("cannot read pipeline definition file " + pFile + ": " + e, e);
    }
    return chains;
  }

  /** Runs pParam through the chain pChainId and returns the result. */
  public PipelineResult runProcess(String pChainId, Object pParam) throws RunProcessException {
    Chain chain = mChains.get(pChainId);
    if (chain == null)
      throw new RunProcessException("no pipeline chain " + pChainId + " in " + getAbsoluteName());
    PipelineResult result = pParam instanceof PipelineResult ? (PipelineResult) pParam : new PipelineResultImpl();
    Link link = chain.mLinks.get(chain.mHeadLink);
    while (link != null) {
      int ret;
      try {
        // This stub runs each processor with no transaction handling, unlike ATG, which applies
        // the transaction mode set on the chain and link.
        ret = processor(link).runProcess(pParam, result);
      } catch (RunProcessException e) {
        throw e;
      } catch (Exception e) {
        throw new RunProcessException("pipeline chain " + pChainId + ", link " + link.mName + " ("
                                      + link.mProcessorPath + "): " + (e.getMessage() != null ? e.getMessage() : e.toString()), e);
      }
      if (isLoggingDebug())
        logDebug("chain " + pChainId + ": link " + link.mName + " returned " + ret);
      String next = link.mTransitions.get(ret);
      link = next == null ? null : chain.mLinks.get(next);
    }
    return result;
  }

  private PipelineProcessor processor(Link pLink) throws RunProcessException {
    if (pLink.mProcessor == null) {
      Nucleus nucleus = getNucleus() != null ? getNucleus() : Nucleus.getGlobalNucleus();
      Object component = nucleus == null ? null : nucleus.resolveName(pLink.mProcessorPath);
      if (!(component instanceof PipelineProcessor))
        throw new RunProcessException("link " + pLink.mName + ": " + pLink.mProcessorPath
                                      + (component == null ? " not found" : " is not a PipelineProcessor"));
      pLink.mProcessor = (PipelineProcessor) component;
    }
    return pLink.mProcessor;
  }
}
