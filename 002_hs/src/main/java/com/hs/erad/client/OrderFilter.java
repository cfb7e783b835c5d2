package com.hs.erad.client;

import com.hs.erad.model.Facility;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStatus;
import com.hs.erad.model.Patient;
import com.hs.erad.model.Procedure;

import java.util.Collection;

/**
 * OrderFilter
 * <br>
 * Decides whether an order matches the current filter criteria.
 *
 */
public class OrderFilter
{

  /**
   * Lazily created shared instance without synchronization. getDefaultInstance also assigns this
   * field.
   */
  private static OrderFilter INSTANCE;

  private ModalityInterface m_modality;
  private Facility m_facility;
  private Procedure m_procedure;
  private Patient m_patient;
  private Collection<OrderStatus> m_statuses; // statuses is null when any status allowed
  /**
   * When an empty flag is set, only orders lacking that attribute match, whatever criterion is
   * set. When it is clear and the criterion is null, any value matches.
   */
  private boolean m_bemptyModality;
	private boolean m_bemptyFacility;
	private boolean m_bemptyProcedure;

  private OrderFilter()
  {
    super();
    initDefault();
  }

  private void initDefault()
  {
    m_modality = null;
    m_facility = null;
    m_procedure = null;
    m_patient = null;
    m_statuses = null;
		m_bemptyModality = false;
		m_bemptyFacility = false;
		m_bemptyProcedure = false;
  }

  /**
   * Returns instance of OrderFilter
   * 
   * @return shared filter instance
   */
  public static OrderFilter getInstance()
  {
    if (INSTANCE == null)
      INSTANCE = getDefaultInstance();
    return INSTANCE;
  }

  private static OrderFilter getDefaultInstance()
  {
    INSTANCE = new OrderFilter();
    return INSTANCE;
  }

  /**
   * Clears filter
   * 
   */
  public void clear()
  {
    // Also resets the three empty flags, not just the criteria.
    initDefault();
  }

  /**
   * Indicates if order matches criterion
   * 
   * @param order
   * @return true if order matches criteria, false otherwise
   */
  public boolean isMatch(Order order)
  {
    // The order must not be null. The facility is taken from the modality when one exists, so an
    // order's own facility is ignored in that case. For facility, modality and procedure: empty
    // flag set means only null passes; a criterion with the flag clear means only an equal value
    // passes and null fails; neither set means all pass. A null patient always passes. A non-null
    // status collection must contain the order's status, so an empty collection rejects every
    // order.
    Facility facility;
    ModalityInterface mod = order.getModality();
    Patient patient;
    Procedure proc;
    OrderStatus status;

    facility = mod != null ? mod.getFacility() : order.getFacility();

    proc = order.getProcedure();
    patient = order.getPatient();
    status = order.getStatus();

		if (facility != null && isEmptyFacility())
			return false;
		if (facility == null && !isAnyFacility() && !isEmptyFacility())
			return false;
		if (facility != null && !isAnyFacility() && !facility.equals(m_facility))
			return false;
		if (mod != null && isEmptyModality())
			return false;
		if (mod == null && !isAnyModality() && !isEmptyModality())
			return false;
		if (mod != null && !isAnyModality() && !mod.equals(m_modality))
			return false;
		if (proc != null && isEmptyProcedure())
			return false;
		if (proc == null && !isAnyProcedure() && !isEmptyProcedure())
			return false;
		if (proc != null && !isAnyProcedure() && !proc.equals(m_procedure))
			return false;
    if (patient != null && !patient.equals(m_patient) && !isAnyPatient())
      return false;
    if (!isAnyStatus())
      return m_statuses.contains(status);

    return true;
  }

  /**
   * @return Returns the m_facility.
   */
  public Facility getFacility()
  {
    return m_facility;
  }
  /**
   * @param facility The m_facility to set.
   */
  public void setFacility(Facility facility)
  {
    m_facility = facility;
  }
  /**
   * @return Returns the m_modality.
   */
  public ModalityInterface getModality()
  {
    return m_modality;
  }
  /**
   * @param modality The m_modality to set.
   */
  public void setModality(ModalityInterface modality)
  {
    m_modality = modality;
  }
  /**
   * @return Returns the m_patient.
   */
  public Patient getPatient()
  {
    return m_patient;
  }
  /**
   * @param patient The m_patient to set.
   */
  public void setPatient(Patient patient)
  {
    m_patient = patient;
  }
  /**
   * @return Returns the m_procedure.
   */
  public Procedure getProcedure()
  {
    return m_procedure;
  }
  /**
   * @param procedure The m_procedure to set.
   */
  public void setProcedure(Procedure procedure)
  {
    m_procedure = procedure;
  }
  /**
   * @return Returns the m_statuses.
   */
  public Collection<OrderStatus> getStatuses()
  {
    return m_statuses;
  }
  /**
   * @param statuses The m_statuses to set.
   */
  public void setStatuses(Collection<OrderStatus> statuses)
  {
    // Stores the given reference; null means any status.
    m_statuses = statuses;
  }

	public boolean isAnyModality()
	{
		return m_modality == null;
	}

	public boolean isAnyFacility()
	{
		return m_facility == null;
	}

	public boolean isAnyPatient()
	{
		return m_patient == null;
	}

	public boolean isAnyProcedure()
	{
		return m_procedure == null;
	}

	public boolean isAnyStatus()
	{
		return m_statuses == null;
	}

	public boolean isEmptyFacility()
	{
		return m_bemptyFacility;
	}

	public void setEmptyFacility(boolean bfacility)
	{
		m_bemptyFacility = bfacility;
	}

	public boolean isEmptyModality()
	{
		return m_bemptyModality;
	}

	public void setEmptyModality(boolean bmodality)
	{
		m_bemptyModality = bmodality;
	}

	public boolean isEmptyProcedure()
	{
		return m_bemptyProcedure;
	}

	public void setEmptyProcedure(boolean bprocedure)
	{
		m_bemptyProcedure = bprocedure;
	}

}
