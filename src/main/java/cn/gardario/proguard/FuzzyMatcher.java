/*
 * Searches a pinyin trie for approximate matches of the query characters and collects scored
 * candidates. The tokenizer marks where tokens begin and end, and a new root state is started at
 * each token begin. Every query character then advances all live states by skipping that
 * character, matching it or substituting it, while expandState also follows trie branches without
 * using any input. Each edit adds the negated cost-model value to the state's cost, states above
 * maxCost are dropped, and at a token end each node value becomes a candidate, with only the
 * cheapest one kept per span and text.
 */
package cn.gardario.proguard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 字符串模糊匹配，主要用于匹配拼音的候选。
 */
public class FuzzyMatcher implements Serializable{
	public static final EditCostModel DEFAULT_COST = new DefaultCostModel();
	
	private final PinyinTable tokenizer;
	private PinyinTrie root;
	private final EditCostModel costModel;
	/**
	 * Upper bound on accumulated cost; expandState drops anything above it, and that is also what
	 * ends its insertion recursion.
	 */
	private double maxCost;

	/**
	 * 构造
	 * @param root 索引的根
	 * @param tokenizer 分析器
	 * @param costModel 误差模型
	 * @param maxCost 允许的最大误差
	 */
	public FuzzyMatcher(PinyinTrie root, PinyinTable tokenizer, EditCostModel costModel, double maxCost) {
		this.root = root;
		this.tokenizer = tokenizer;
		this.costModel = costModel;
		this.maxCost = maxCost;
	}

	public void setRoot(PinyinTrie root) {
		this.root = root;
	}

	public void setMaxCost(double maxCost) {
		this.maxCost = maxCost;
	}
	
	/**
	 * 在字典中进行模糊搜索，返回匹配到的候选
	 * @param query
	 */
	public MatchResult search(CharSequence query) {
		char[] temp = CharSequenceUtil.toCharArray(query);
		return search(temp, 0, temp.length);
	}
	
	public MatchResult search(char[] query, int offset, int limit) {
		// 初始化边界集合
		int length = limit - offset;
		TokenStream tokens = tokenizer.tokenize(query, offset, length);
		// The flags are indexed relative to offset, so tokens.start() must be relative to the
		// tokenized slice.
		boolean[] beginFlag = new boolean[length];
		// One slot longer than the slice, because a token that ends at the last character sets
		// index length.
		boolean[] endFlag = new boolean[length + 1];
		Arrays.fill(beginFlag, false);
		Arrays.fill(endFlag, false);
		String token;
		while ((token = tokens.nextToken()) != null) {
			int begin = tokens.start();
			beginFlag[begin] = true;
			endFlag[begin + token.length()] = true;
		}
		
		// 预备数据结构
		Map foundCandidates = new HashMap();
		Map statesUnused = new HashMap();
		
		// 算法过程
		for (int i = 0; i < length; i++) {
			int position = offset + i;
			// 使用字符进行跳转
			char c = query[position];
			// 如果是某个token的开始，就从索引的根开始一个新的状态
			if (beginFlag[i]) {
				// A new state starts at cost 0 with no token end, so it records no candidate; its
				// position stays the candidate start for every state grown from it.
				expandState(statesUnused, root.rootNode, position, 0.0, false, foundCandidates, query, position);
			}
			Map nextStates = new HashMap();
			// Cost models return negative values, so negating them gives a positive penalty; the
			// default model adds 100 to skip 'x' and 10 to skip ' '.
			double skipCost = - costModel.deleteCost(c);
			for (Iterator iterator = statesUnused.values().iterator(); iterator.hasNext();) {
				// 任何状态都可以直接原样地跳向下一个状态，同时累加跳转代价
				SearchState state = (SearchState) iterator.next();
				// endFlag[i + 1] is true when character i is the last one of a token, so any
				// candidate found here ends just after position.
				expandState(nextStates, state.node, state.position, state.cost + skipCost, endFlag[i + 1], foundCandidates, query, position);
				
				// 含有分支的状态可以继续迁移
				char[] e = state.node.branchChars;
				TrieNode[] f = state.node.children;
				for (int j = 0; j < e.length; j++) {
					// Same sign rule: subtracting a negative cost raises state.cost, so by default
					// branch 'a' against input 'b' adds 50 and an exact match adds 0.
					double cost = e[j] == c
							? costModel.matchCost(e[j])
							: costModel.substituteCost(e[j], c);
					expandState(nextStates, f[j], state.position, state.cost - cost, endFlag[i + 1], foundCandidates, query, position);
				}
			}
			// States that this character did not advance are dropped, so each round uses up
			// exactly one query character.
			statesUnused = nextStates;
		}
		
		// 将加入的所有候选整合
		SimpleMatchResult res = new SimpleMatchResult(query, offset, limit);
		for (Iterator iterator = foundCandidates.values().iterator(); iterator.hasNext();) {
			Candidate candidate = (Candidate) iterator.next();
			res.addCandidate(candidate);
		}
		return res;
	}

	/**
	 * 将当前状态转移。
	 * 同node，同position的状态只留一个代价较小的
	 * @param nextStates 转移后的状态集合
	 * @param node 当前节点
	 * @param position 状态开始的位置
	 * @param cost 累计代价
	 * @param atTokenEnd 是否处于某个token的结尾，是则将节点上的值作为候选加入
	 * @param foundCandidates 找到的候选
	 * @param query 查询
	 * @param endPosition 当前字符的位置
	 */
	void expandState(Map nextStates,
			TrieNode node, int position, double cost, boolean atTokenEnd,
			Map foundCandidates, char[] query, int endPosition) {
		// 根据总代价，丢弃一些状态
		if (cost > maxCost) {
			return;
		}
		SearchState state = new SearchState(node, position, cost);
		
		// 相同状态只保留代价较小的一个
		SearchState tmp = (SearchState) nextStates.get(state);
		// Only a strictly cheaper state with the same node and start blocks this one; an
		// equal-cost duplicate is stored and expanded again.
		if (tmp != null && tmp.cost < cost) {
			return;
		}
		nextStates.put(state, state);
		
		// 添加候选
		if (atTokenEnd) {
			for (int i = 0; i < node.values.length; i++) {
				// Node values must hold Strings, because the cast throws otherwise.
				String pinyins = ((String) node.values[i].getValue()).toString();
				// The end is exclusive, one past the character being consumed.
				Candidate candidate = CandidateFactory.create(position, endPosition + 1, pinyins, cost);
				StateKey key = new StateKey(candidate);
				// 同key的候选只保留代价较低的一个，先remove再put以更新Entry的key
				Candidate oldc = (Candidate) foundCandidates.get(key);
				if (oldc == null || oldc.getCost() > cost) {
					foundCandidates.remove(key);
					foundCandidates.put(key, candidate);
				}
			}
		}
		
		// 对于含有分支的节点进行状态的迁移
		for (int i = 0; i < node.branchChars.length; i++) {
			// Walks into each child without using input and charges an insertion; with the default
			// model every step adds at least 10, so the chain stops once maxCost is passed.
			double newCost = cost - costModel.insertCost(node.branchChars[i]);
			expandState(nextStates, node.children[i], position, newCost, atTokenEnd, foundCandidates, query, endPosition);
		}
	}

	/**
	 * 在TrieNode上关联的状态
	 */
	final static class SearchState {
		private final double cost;
		private final TrieNode node;
		private final int position;

		SearchState(TrieNode node, int position, double cost) {
			this.node = node;
			this.position = position;
			this.cost = cost;
		}

		/**
		 * 同node同position的状态视为相同
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			SearchState tmp = (SearchState) o;
			return position == tmp.position && node == tmp.node;
		}
		
		@Override
		public int hashCode() {
			// Only position goes into the hash while equals also checks node identity, so all
			// states with the same start share one bucket.
			return position;
		}
		
		@Override
		public String toString() {
			return "SearchState("
					+ node + ", "
					+ position + ", "
					+ cost + ")";
		}
	}

	// term&position
	final static class StateKey {
		final int start;
		final int end;
		final String text;
		int hash;

		StateKey(Candidate candidate) {
			this.start = candidate.getStart();
			this.end = candidate.getEnd();
			this.text = candidate.getText();
			// Example: start 0, end 1 and text "a" (hash 97) give 0 + 31 * (1 + 31 * 97) = 93248,
			// computed once in the constructor.
			this.hash = start + 31 * (end + 31 * text.hashCode());
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object tmp) {
			if (tmp == null) return false;
			StateKey o = (StateKey) tmp;
			return start == o.start && end == o.end && text.equals(o.text);
		}
	}
	
	static final class DefaultCostModel extends EditCostModel {
		/**
		 * 删除字符的代价：空格或者短横线为-10，其它为-100
		 */
		@Override
		public double deleteCost(char c) {
			return c != ' ' && c != '-' ? -100.0 : -10.0;
		}
		/**
		 * 见deleteCost
		 */
		@Override
		public double insertCost(char c) {
			return deleteCost(c);
		}
		/**
		 * 匹配时的代价，为0
		 */
		@Override
		public double matchCost(char c) {
			return 0.0;
		}
		/**
		 * 将ch1改成ch2的费用
		 * '-'与' '互换 = -10
		 * 都是数字 = -10
		 * 忽略大小写相同 = -10
		 * 其它 = -50
		 */
		@Override
		public double substituteCost(char ch1, char ch2) {
			// search calls matchCost for exact equality, so the case-fold branch only prices pairs
			// like 'A' and 'a'; the checks run in order, and any pair not caught costs 50.
			if (ch1 == ' ' && ch2 == '-') return -10.0;
			if (ch1 == '-' && ch2 == ' ') return -10.0;

			if (Character.isDigit(ch1) && Character.isDigit(ch2)) {
				return -10.0;
			}
			
			// 大小写
			if (Character.toLowerCase(ch1) == Character.toLowerCase(ch2)) return -10.0;

			return -50.0;
		}
	}
}
