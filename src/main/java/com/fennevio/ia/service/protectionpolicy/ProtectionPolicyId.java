package com.fennevio.ia.service.protectionpolicy;

import com.fennevio.ia.service.beans.Identifier;

import java.io.Serializable;

/**
* This class represents the identifier of the protection policy object.
*/
public final class ProtectionPolicyId implements Identifier, Serializable {

	/**
	 * Changing this fixed value makes previously serialized ids fail to deserialize.
	 */
	private static final long serialVersionUID = 3813879116508538211L;
	private final String id;
	private final String type;
	
	public ProtectionPolicyId(String id)
	{
		// The type is always "POLICY", whatever id is passed.
		this.type = "POLICY";
		this.id = id; 
	}

	/**
	* Returns a unique identifier of the protection policy.
	* @return A String.
	*/
	public final String getId() {
		return this.id;
	}
	
    /**
    * Returns type of object identifier.
    *
    * @return type of object identifier.
    */
    public final String getType(){
		return this.type;
	}

	public final String toString(){
		// For example, id "abc" prints "ProtectionPolicyId abc", and a null id prints
		// "ProtectionPolicyId null".
		return new StringBuilder(ProtectionPolicyId.class.getSimpleName()).append(' ').append(this.id).toString();
	}
}
