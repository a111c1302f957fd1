/*
 * Fixed-answer query service: test gets one proposal, evolue gets two, and any other word is
 * proposed back as itself, so every word yields at least one proposal.
 */
package calrevik.services.query;

import java.util.ArrayList;
import java.util.List;

public class StubQueryService extends QueryServiceAbstract
{

	@Override
	public List getPropsWord(WrapperBridge bridge, String inputWord, Object[] args)
		throws QueryException
	{
		if (inputWord.equals("test"))
		{
			List list = new ArrayList(3);
			list.add("essai");
			return list;
		}
		else
			if (inputWord.equals("evolue"))
			{
				List list = new ArrayList(3);
				list.add("raffine");
				list.add("avance");
				return list;
			}

		List list = new ArrayList(3);
		list.add(inputWord);
		return list;
	}

	@Override
	public String autoFormat(String inputWord)
	{
		return inputWord;
	}
}
